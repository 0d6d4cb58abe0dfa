/*
 * Click-handler object that forwards each tap to viewModel.decreaseSpeed().
 */
package com.example.myapplication

internal class DecreaseSpeedClick(private val viewModel: FocusViewModel) :
    Function0<Unit> {
  override fun invoke() {
    viewModel.decreaseSpeed()
  }
}
