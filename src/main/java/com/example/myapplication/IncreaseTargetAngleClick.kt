/*
 * Click-handler object that forwards each tap to viewModel.increaseTargetAngle().
 */
package com.example.myapplication

internal class IncreaseTargetAngleClick(private val viewModel: FocusViewModel) :
    Function0<Unit> {
  override fun invoke() {
    viewModel.increaseTargetAngle()
  }
}
