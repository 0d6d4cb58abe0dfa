package com.example.myapplication

import kotlin.jvm.internal.Lambda

internal class DecreaseForceClick(private val viewModel: FocusViewModel) : Lambda<Unit>(0),
    Function0<Unit> {
  /**
   * No range check here; every tap reaches decreaseForce on the view model.
   */
  override fun invoke() {
    viewModel.decreaseForce()
  }
}
