package com.example.myapplication

import kotlin.jvm.internal.Lambda

internal class StopFocusClick(private val viewModel: FocusViewModel, private val activity: FocusActivity) : Lambda<Unit>(0), Function0<Unit> {
  /**
   * The view model stops focus mode before the activity sends its stop command.
   */
  override fun invoke() {
    viewModel.stopFocusMode()
    activity.sendStopCommand()
  }
}
