/*
 * Flow collector that hands each non-empty batch of motion cycles to the view model with true as
 * the leg flag; empty batches are dropped.
 */
package com.example.myapplication

import kotlinx.coroutines.flow.FlowCollector

internal class LeftLegCollector(private val viewModel: FocusViewModel) :
    FlowCollector<List<MotionDataManager.MotionCycle>> {
  override suspend fun emit(value: List<MotionDataManager.MotionCycle>) {
    if (value.isNotEmpty()) viewModel.onMotionDataReceived(true, value)
  }
}
