/*
 * Converts stored recipient entities into recipient models with the application and publishes the
 * whole converted list at once.
 */
package com.example.quicksalesms.viewmodel

import android.app.Application
import com.example.quicksalesms.data.RecipientEntity
import com.example.quicksalesms.data.toRecipient

suspend fun MainViewModel.applyRecipients(entities: List<RecipientEntity>, application: Application) {
    _recipients.value = entities.map { it.toRecipient(application) }
}
