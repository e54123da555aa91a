package com.example.quicksalesms.data

/**
 * One SMS as the phone's store names its columns: address is the sender, date the time in
 * milliseconds.
 */
data class SmsMessage(
    val id: String,
    val address: String,
    val body: String,
    val date: Long,
    val isSent: Boolean = false
)
