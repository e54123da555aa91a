/*
 * Passes calls straight through to RecipientDao; allRecipients is taken once at construction, and
 * each collector of that Flow runs the query and then follows later changes.
 */
package com.example.quicksalesms.data

import kotlinx.coroutines.flow.Flow

class RecipientRepository(private val recipientDao: RecipientDao) {

    val allRecipients: Flow<List<RecipientEntity>> = recipientDao.getAllRecipients()

    suspend fun insert(recipient: RecipientEntity) {
        recipientDao.insertRecipient(recipient)
    }

    suspend fun delete(recipient: RecipientEntity) {
        recipientDao.deleteRecipient(recipient)
    }
}
