/*
 * Room database at schema version 1 whose only table comes from FocusHistoryEntity; it exposes
 * that table's DAO and exports no schema file.
 */
package com.example.myapplication

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [FocusHistoryEntity::class],
    version = 1,
    exportSchema = false
)
abstract class FocusHistoryDatabase : RoomDatabase() {
    abstract fun focusHistoryDao(): FocusHistoryDao
}
