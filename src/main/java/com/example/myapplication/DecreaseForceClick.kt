/*
 * Click-handler object that forwards each tap to viewModel.decreaseForce().
 */
package com.example.myapplication

internal class DecreaseForceClick(private val viewModel: FocusViewModel) :
    Function0<Unit> {
  override fun invoke() {
    viewModel.decreaseForce()
  }
}
