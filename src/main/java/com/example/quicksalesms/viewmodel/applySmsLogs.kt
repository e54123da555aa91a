/*
 * Publishes the loaded SMS log entities unchanged as the current log list.
 */
package com.example.quicksalesms.viewmodel

import com.example.quicksalesms.data.SmsLogEntity

suspend fun MainViewModel.applySmsLogs(logs: List<SmsLogEntity>) {
    _smsLogs.value = logs
}
