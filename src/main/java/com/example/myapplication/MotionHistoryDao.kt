/*
 * Room access to motion_history: per-leg reads as a stream, bulk upsert, full wipe, and a per-leg
 * trim.
 */
package com.example.myapplication

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MotionHistoryDao {
    /**
     * The Flow emits again when the table changes, oldest first.
     */
    @Query("SELECT * FROM motion_history WHERE leg = :leg ORDER BY timestampMillis ASC")
    fun observeRecordsByLeg(leg: String): Flow<List<MotionHistoryEntity>>

    /**
     * Rows with an existing primary key are overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(records: List<MotionHistoryEntity>)

    @Query("DELETE FROM motion_history")
    suspend fun clearAll()

    /**
     * With 150 rows for a leg and limit 100, the 50 oldest are deleted; other legs are untouched.
     */
    @Query(
        """
        DELETE FROM motion_history
        WHERE leg = :leg
        AND id NOT IN (
            SELECT id FROM motion_history
            WHERE leg = :leg
            ORDER BY timestampMillis DESC
            LIMIT :limit
        )
        """
    )
    suspend fun pruneKeepLatest(leg: String, limit: Int)
}
