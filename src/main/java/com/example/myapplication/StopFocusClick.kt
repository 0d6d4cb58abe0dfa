/*
 * On tap, stops focus mode in the view model first and then sends the stop command through the
 * activity.
 */
package com.example.myapplication

internal class StopFocusClick(private val viewModel: FocusViewModel, private val activity: FocusActivity) : Function0<Unit> {
  override fun invoke() {
    viewModel.stopFocusMode()
    activity.sendStopCommand()
  }
}
