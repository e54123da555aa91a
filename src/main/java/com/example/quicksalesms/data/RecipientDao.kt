/*
 * Gives Room access to the recipients table: a live list sorted by name, and insert-or-replace or
 * delete of single rows.
 */
package com.example.quicksalesms.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RecipientDao {
    /**
     * Emits a new sorted list whenever the recipients table changes.
     */
    @Query("SELECT * FROM recipients ORDER BY name ASC")
    fun getAllRecipients(): Flow<List<RecipientEntity>>

    /**
     * A row with the same id is overwritten, so this call also updates a recipient.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecipient(recipient: RecipientEntity)

    /**
     * Room matches the row to delete by its primary key, id.
     */
    @Delete
    suspend fun deleteRecipient(recipient: RecipientEntity)
}
