package com.example.quicksalesms.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One push of an SMS to the back office; the id is the SMS id, so a new push replaces the old log.
 */
@Entity(tableName = "sms_logs")
data class SmsLogEntity(
    @PrimaryKey @ColumnInfo(name = "smsId") val id: String,
    @ColumnInfo(name = "address") val phoneNumber: String,
    @ColumnInfo(name = "body") val messageBody: String,
    @ColumnInfo(name = "date") val timestamp: Long,
    val status: String,
    val errorMessage: String? = null
)
