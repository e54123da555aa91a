/*
 * Gives Room access to the sms_logs table: a live list with the newest first, lookup of one log by
 * smsId, insert-or-replace by smsId, and a full wipe.
 */
package com.example.quicksalesms.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SmsLogDao {
    @Query("SELECT * FROM sms_logs ORDER BY date DESC")
    fun getAllLogs(): Flow<List<SmsLogEntity>>

    /**
     * Returns null when no log has that id.
     */
    @Query("SELECT * FROM sms_logs WHERE smsId = :smsId LIMIT 1")
    suspend fun getLogById(smsId: String): SmsLogEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLog(log: SmsLogEntity)

    /**
     * Removes every row, after which anyone observing getAllLogs receives an empty list.
     */
    @Query("DELETE FROM sms_logs")
    suspend fun clearLogs()
}
