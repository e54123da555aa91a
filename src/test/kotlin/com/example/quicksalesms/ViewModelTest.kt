package com.example.quicksalesms

import com.example.quicksalesms.data.RecipientEntity
import com.example.quicksalesms.data.SmsLogEntity
import com.example.quicksalesms.data.SmsMessage
import com.example.quicksalesms.stubs.Phone
import com.example.quicksalesms.viewmodel.MainViewModel
import com.example.quicksalesms.viewmodel.TransactionType
import com.example.quicksalesms.viewmodel.applyRecipients
import com.example.quicksalesms.viewmodel.applySmsLogs
import com.example.quicksalesms.viewmodel.fetchBranchesFromApi
import com.example.quicksalesms.viewmodel.fetchMpesaOfflineConfig
import com.example.quicksalesms.viewmodel.loadMpesaConfig
import com.example.quicksalesms.viewmodel.performLoginRequest
import com.example.quicksalesms.viewmodel.pushSmsToEndpoint
import com.example.quicksalesms.viewmodel.saveMpesaOfflineConfig
import com.example.quicksalesms.viewmodel.showPushResult
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ViewModelTest : AppTest() {

    /**
     * Calls the helpers directly against the back office, without the UI.
     */
    @Test fun publicHelpersReachTheBackOffice() = runBlocking {
        val base = backOffice.baseUrl
        val vm = MainViewModel(app)
        assertEquals("7", performLoginRequest(base, "cashier", "till2026").first!!.getString("userid"))
        // A wrong password still yields a parsed reply with status "invalid", not an error.
        assertEquals("invalid", performLoginRequest(base, "cashier", "nope").first!!.getString("status"))
        val branches = (vm.fetchBranchesFromApi("7", base).first as JSONObject).getJSONArray("data")
        assertEquals("Westlands", branches.getJSONObject(1).getString("branchname"))

        // Branch 9 is not one of user 7's branches, so the save is refused with a message.
        val refused = saveMpesaOfflineConfig(base, "9", DEVICE, "7", "$base/controllers/till", "paybill").first!!
        assertEquals("Branch 9 does not belong to this user", refused.getString("message"))
        assertEquals("success", saveMpesaOfflineConfig(base, "3", DEVICE, "7", "$base/controllers/till", "sendmoney").first!!.getString("status"))
        // The key is read back because the server generates it on first save.
        val apiKey = vm.fetchMpesaOfflineConfig(base, DEVICE, "3").first!!.getString("apikey")

        vm.loadMpesaConfig(true, base, DEVICE, "3")
        assertEquals(listOf(apiKey, "controllers/till"), listOf(vm.apiKey.value, vm.serverAddress.value))
        assertEquals(TransactionType.SendMoney, vm.transactionType.value)
        vm.loadMpesaConfig(true, base, DEVICE, "5")
        // Branch 5 has no saved config here, so the load reports this message.
        assertEquals("Configuration saved but failed to retrieve details", vm.loginError.value)

        val sms = "SLC2B9F1MZ Confirmed. You have received Ksh500.00 from JANE WANJIKU 0712345678 on 12/12/26 at 9:05 PM"
        val (pushed, error) = pushSmsToEndpoint("$base/controllers/till", sms, DEVICE, apiKey, "sendmoney")
        assertNull(error)
        showPushResult(vm, pushed, null)
        assertEquals("Transaction SLC2B9F1MZ of Ksh 500.00 recorded", ShadowToast.getTextOfLatestToast())
        // A reply with status invalid_format gives its own toast and ignores the error argument.
        showPushResult(vm, JSONObject("""{"status":"invalid_format","match":false}"""), "ignored")
        assertEquals("Incorrect message Format", ShadowToast.getTextOfLatestToast())
        // With no reply, the toast shows the error text.
        showPushResult(vm, null, "timeout")
        assertEquals("Push failed: timeout", ShadowToast.getTextOfLatestToast())

        vm.applyRecipients(listOf(RecipientEntity("r", "KCB", "KCB", "Shortcode", imageResName = "ic_kcb")), app)
        // imageResName is resolved to the drawable resource id.
        assertEquals(R.drawable.ic_kcb, vm.recipients.value.single().image)
        vm.applySmsLogs(listOf(SmsLogEntity("1", "MPESA", sms, 1, "SENT")))
        assertEquals("SENT", vm.smsLogs.value.single().status)
    }

    @Test fun pushStatusIsFailedOnARefusalOrServerErrorAndOfflineWithoutNetwork() {
        // The back office has issued no such key, so the first push is refused as "Invalid API
        // key".
        prefs.edit().putString("api_key", "not-a-key").commit()
        val vm = MainViewModel(app)
        fun pushAndLog(id: String): SmsLogEntity {
            vm.pushSmsToServer(SmsMessage(id, "MPESA", PAYBILL_SMS, 1))
            var log: SmsLogEntity? = null
            // The push logs asynchronously, so the database is polled until the row exists.
            idleUntil { log = runBlocking { db.smsLogDao().getLogById(id) }; log != null }
            return log!!
        }
        assertEquals("FAILED" to "Invalid API key", pushAndLog("a").let { it.status to it.errorMessage })
        vm.onServerAddressChange("controllers/nowhere")
        // A path the server does not serve gives 404, logged as FAILED with the status code.
        assertEquals("FAILED" to "Server error: 404", pushAndLog("b").let { it.status to it.errorMessage })
        backOffice.stop()
        // With the server stopped the status is OFFLINE, not FAILED.
        assertEquals("OFFLINE", pushAndLog("c").status)
        runBlocking { db.smsLogDao().clearLogs() }
        assertNull(runBlocking { db.smsLogDao().getLogById("a") })
    }

    @Test fun inboxKeepsRecipientsAndMpesaWhateverTheCaseAndSearchesSenderAndText() {
        Phone.addSms(app, "mpesa", "lower-case sender", 1)
        Phone.addSms(app, "kcb", "Loan approved", 2)
        Phone.addSms(app, "+254733999888", "Unknown sender", 3)
        runBlocking { db.recipientDao().insertRecipient(RecipientEntity("r", "KCB", "KCB", "Shortcode")) }
        val vm = MainViewModel(app)
        vm.loadMessages()
        // Recipients must be loaded too, since the inbox filter depends on them.
        idleUntil { vm.messages.value.size == 3 && vm.recipients.value.isNotEmpty() }
        // The unknown number is dropped. Lower-case "mpesa" and "kcb" are kept, so sender matching
        // ignores case, and the list is newest first.
        assertEquals(listOf("Loan approved", "lower-case sender"), vm.filteredMessages.map { it.body })
        vm.onSearchQueryChange("KcB")
        // A mixed-case query is matched against the sender as well as the body.
        assertEquals(listOf("Loan approved"), vm.filteredMessages.map { it.body })
        vm.onSearchQueryChange("CASE")
        assertEquals(listOf("lower-case sender"), vm.filteredMessages.map { it.body })
    }
}
