/*
 * One row of focus_actions. A dbId of 0 lets Room generate the key on insert, and leg is stored as
 * text rather than as an enum.
 */
package com.example.myapplication

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "focus_actions")
data class FocusHistoryEntity(
    @PrimaryKey(autoGenerate = true)
    val dbId: Long = 0,
    val leg: String,
    val targetAngle: Double,
    val durationMs: Long,
    val completionRate: Double,
    val achieved: Boolean,
    val recordedAt: Long
)
