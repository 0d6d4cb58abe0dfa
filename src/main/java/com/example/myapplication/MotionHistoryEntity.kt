/*
 * Room entity for the motion_history table, storing one motion cycle per row with its leg name,
 * start and stop positions, duration and recording time.
 */
package com.example.myapplication

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "motion_history")
data class MotionHistoryEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val dbId: Long = 0,
    val leg: String,
    val startPos: Double,
    val stopPos: Double,
    val duration: Int,
    @ColumnInfo(name = "timestampMillis") val recordedAt: Long
)
