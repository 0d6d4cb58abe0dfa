/*
 * Room access to the focus_actions table: insert one row, watch every row newest first as a Flow,
 * delete everything, or trim to the latest rows.
 */
package com.example.myapplication

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FocusHistoryDao {
    @Insert
    suspend fun insert(record: FocusHistoryEntity)

    @Query("SELECT * FROM focus_actions ORDER BY recordedAt DESC")
    fun observeAllRecords(): Flow<List<FocusHistoryEntity>>

    @Query("DELETE FROM focus_actions")
    suspend fun clearAll()

    /**
     * Keeps the limit rows with the largest recordedAt; with a limit of 0, every row is deleted.
     */
    @Query("DELETE FROM focus_actions WHERE dbId NOT IN (SELECT dbId FROM focus_actions ORDER BY recordedAt DESC LIMIT :limit)")
    suspend fun pruneKeepLatest(limit: Int)
}
