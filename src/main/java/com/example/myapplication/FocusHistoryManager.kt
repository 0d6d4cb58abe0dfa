/*
 * Keeps a persisted history of focus action records in a Room database and exposes it as a
 * StateFlow. init builds the database once and starts a background collector that mirrors the
 * DAO's observed rows into the flow. addRecord and clear only launch writes on an IO scope, so
 * records changes after the database emits, not when the call returns. init must run before
 * addRecord or clear.
 */
package com.example.myapplication

import android.content.Context
import android.util.Log
import androidx.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest

object FocusHistoryManager {
    private const val TAG = "FocusHistoryManager"
    private const val DB_NAME = "focus_history.db"
    private const val MAX_RECORDS = 5_000

    private lateinit var database: FocusHistoryDatabase
    private lateinit var dao: FocusHistoryDao
    @Volatile private var initialized = false
    /**
     * SupervisorJob keeps one failed child, such as a write, from cancelling the others, including
     * the long-running collector started in init.
     */
    private val managerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _records = MutableStateFlow<List<FocusActionRecord>>(emptyList())
    val records: StateFlow<List<FocusActionRecord>> = _records.asStateFlow()

    fun init(context: Context) {
        if (initialized) return
        synchronized(this) {
            // The second check inside the lock stops two racing callers from both building a
            // database. The Volatile flag lets the unlocked fast path see the finished write.
            if (initialized) return
            val appContext = context.applicationContext
            // With destructive fallback, Room drops and recreates the tables when a schema change
            // has no migration, so stored history is lost.
            database = Room.databaseBuilder(
                appContext,
                FocusHistoryDatabase::class.java,
                DB_NAME
            ).fallbackToDestructiveMigration().build()
            dao = database.focusHistoryDao()
            initialized = true

            managerScope.launch {
                // collectLatest replaces the list on each emission, capped at MAX_RECORDS entries.
                dao.observeAllRecords().collectLatest { entities ->
                    _records.value = entities.take(MAX_RECORDS).map { it.toRecord() }
                }
            }
        }
    }

    fun addRecord(record: FocusActionRecord) {
        ensureInitialized()
        managerScope.launch {
            // Failures are logged and swallowed, so callers never learn that a write failed.
            try {
                dao.insert(record.toEntity())
                dao.pruneKeepLatest(MAX_RECORDS)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to persist focus record", e)
            }
        }
    }

    fun clear() {
        ensureInitialized()
        managerScope.launch {
            try {
                dao.clearAll()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to clear focus records", e)
            }
        }
    }

    private fun ensureInitialized() {
        // Throws IllegalStateException with this message.
        check(initialized) { "FocusHistoryManager.init(context) must be called first" }
    }
}
