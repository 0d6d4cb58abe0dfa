/*
 * Click-handler object that forwards each tap to viewModel.increaseSpeed().
 */
package com.example.myapplication

internal class IncreaseSpeedClick(private val viewModel: FocusViewModel) :
    Function0<Unit> {
  override fun invoke() {
    viewModel.increaseSpeed()
  }
}
