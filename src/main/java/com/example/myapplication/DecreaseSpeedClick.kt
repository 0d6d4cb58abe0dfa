package com.example.myapplication

import kotlin.jvm.internal.Lambda

internal class DecreaseSpeedClick(private val viewModel: FocusViewModel) : Lambda<Unit>(0),
    Function0<Unit> {
  /**
   * No range check here; every tap reaches decreaseSpeed on the view model.
   */
  override fun invoke() {
    viewModel.decreaseSpeed()
  }
}
