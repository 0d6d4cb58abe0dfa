package com.example.myapplication

import kotlin.jvm.internal.Lambda

internal class IncreaseSpeedClick(private val viewModel: FocusViewModel) : Lambda<Unit>(0),
    Function0<Unit> {
  /**
   * No range check here; every tap reaches increaseSpeed on the view model.
   */
  override fun invoke() {
    viewModel.increaseSpeed()
  }
}
