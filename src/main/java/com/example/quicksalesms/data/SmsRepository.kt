package com.example.quicksalesms.data

import android.app.Application
import android.provider.Telephony
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SmsRepository(private val application: Application) {

    /**
     * Reads the phone's SMS inbox, newest first.
     */
    suspend fun fetchMessages(): List<SmsMessage> = withContext(Dispatchers.IO) {
        val messages = mutableListOf<SmsMessage>()
        application.contentResolver.query(
            Telephony.Sms.Inbox.CONTENT_URI,
            arrayOf(Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE),
            null,
            null,
            "${Telephony.Sms.DATE} DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                messages.add(
                    SmsMessage(
                        id = cursor.getString(0),
                        address = cursor.getString(1) ?: "",
                        body = cursor.getString(2) ?: "",
                        date = cursor.getLong(3)
                    )
                )
            }
        }
        messages
    }
}
