/*
 * One recorded attempt at a target angle for a FocusLeg.
 */
package com.example.myapplication

data class FocusActionRecord(
    val id: Long,
    val leg: FocusLeg,
    val targetAngle: Float,
    val durationMs: Long,
    val completionRate: Float,
    val achieved: Boolean,
    val recordedAt: Long
)
