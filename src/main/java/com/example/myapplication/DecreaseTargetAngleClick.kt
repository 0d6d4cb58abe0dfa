/*
 * Click-handler object that forwards each tap to viewModel.decreaseTargetAngle().
 */
package com.example.myapplication

internal class DecreaseTargetAngleClick(private val viewModel: FocusViewModel) :
    Function0<Unit> {
  override fun invoke() {
    viewModel.decreaseTargetAngle()
  }
}
