/*
 * Turns an SMS-received broadcast into one SmsMessage and passes it to the constructor's callback.
 * Other actions and intents with no messages are ignored.
 */
package com.example.quicksalesms.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.example.quicksalesms.data.SmsMessage

class SmsReceiver(private val onSmsReceived: (SmsMessage) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Telephony.Sms.Intents.SMS_RECEIVED_ACTION) {
            val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
            if (!messages.isNullOrEmpty()) {
                // Parts of a multipart text are joined in order with no separator. A part with no
                // body adds nothing.
                val body = messages.joinToString("") { it.displayMessageBody ?: "" }
                val firstMessage = messages[0]
                
                // Sender and timestamp come from the first part, and the id is the time of receipt
                // in milliseconds.
                val message = SmsMessage(
                    id = System.currentTimeMillis().toString(),
                    address = firstMessage.displayOriginatingAddress ?: "Unknown",
                    body = body,
                    date = firstMessage.timestampMillis,
                    isSent = false
                )
                onSmsReceived(message)
            }
        }
    }
}
