package com.example.myapplication

/**
 * dbId defaults to 0, and leg holds a MotionLeg name as text.
 */
data class MotionHistoryEntity(
    val dbId: Long = 0,
    val leg: String,
    val startPos: Double,
    val stopPos: Double,
    val duration: Int,
    val recordedAt: Long
)
