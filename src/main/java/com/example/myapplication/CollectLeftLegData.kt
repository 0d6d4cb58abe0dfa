/*
 * Suspends while collecting left-leg motion-cycle batches, handing each to a LeftLegCollector.
 */
package com.example.myapplication

internal suspend fun collectLeftLegData(viewModel: FocusViewModel) {
  MotionDataManager.leftLegData.collect(LeftLegCollector(viewModel))
}
