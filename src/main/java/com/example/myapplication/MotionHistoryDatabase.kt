/*
 * Room database with only motion_history at version 1, exposing its DAO.
 */
package com.example.myapplication

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [MotionHistoryEntity::class],
    version = 1,
    exportSchema = false
)
abstract class MotionHistoryDatabase : RoomDatabase() {
    abstract fun motionHistoryDao(): MotionHistoryDao
}
