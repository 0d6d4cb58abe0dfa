/*
 * Suspends while collecting right-leg motion-cycle batches, handing each to a RightLegCollector.
 */
package com.example.myapplication

internal suspend fun collectRightLegData(viewModel: FocusViewModel) {
  MotionDataManager.rightLegData.collect(RightLegCollector(viewModel))
}
