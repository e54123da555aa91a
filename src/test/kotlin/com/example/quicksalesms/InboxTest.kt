package com.example.quicksalesms

import android.Manifest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.quicksalesms.data.RecipientEntity
import com.example.quicksalesms.data.SmsLogEntity
import com.example.quicksalesms.stubs.Phone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class InboxTest : AppTest() {

    /**
     * The app is expected to ask for exactly these three permissions, in this order. They start
     * denied, so the message added below should show only after the grant callback runs, not at
     * launch.
     */
    @Test fun startsOnTheInboxWithTheBottomBarAndLoadsItOnceSmsMayBeRead() {
        val permissions = arrayOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS)
        shadowOf(app).denyPermissions(*permissions)
        Phone.addSms(app, "MPESA", PAYBILL_SMS, 1_000)
        launch().onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(permissions.toList(), request.requestedPermissions.toList())
            shadowOf(app).grantPermissions(*permissions)
            // Zeros in grantResults mean PERMISSION_GRANTED for every permission. The shadow grant
            // just before makes later permission checks agree with this callback.
            activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size))
        }
        waitForText(PAYBILL_SMS)
        rule.onNodeWithText("Search messages").assertIsDisplayed()
        // Text alone could match other "Inbox" text, so isSelectable narrows the match to the
        // bottom-bar item.
        rule.onNode(hasText("Inbox") and isSelectable()).assertIsSelected()
        rule.onNodeWithText("Servers").assertIsDisplayed()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Recipients").assertIsDisplayed()
    }

    /**
     * Only messages from a saved recipient's number or from MPESA are expected in the inbox. The
     * third sender is saved nowhere and must stay hidden.
     */
    @Test fun inboxShowsSavedRecipientsAndMpesaSearchesAndOpensDetails() {
        runBlocking { db.recipientDao().insertRecipient(RecipientEntity("r1", "Peter Otieno", "+254722000111", "Phone")) }
        Phone.addSms(app, "MPESA", PAYBILL_SMS, 1_000)
        Phone.addSms(app, "+254722000111", "Three crates of soda reached Westlands", 2_000)
        Phone.addSms(app, "+254733999888", "Your order is ready for pickup", 3_000)
        launch()
        waitForText("Three crates of soda reached Westlands")
        rule.onNodeWithText("Peter Otieno").assertIsDisplayed()
        rule.onNodeWithText(PAYBILL_SMS).assertIsDisplayed()
        assertEquals(0, rule.onAllNodesWithTextCount("Your order is ready for pickup"))
        // The message at time 2_000 must sit above the one at 1_000, so the inbox lists newest
        // first.
        assertTrue(rule.onNodeWithText("Three crates of soda reached Westlands").getBoundsInRoot().top < rule.onNodeWithText(PAYBILL_SMS).getBoundsInRoot().top)

        // An upper-case query against lower-case text expects the search to ignore case.
        rule.onNodeWithText("Search messages").performTextInput("SODA")
        // Filtering is not immediate, so the test waits for the non-matching message to leave
        // instead of asserting at once.
        idleUntil { rule.onAllNodesWithTextCount(PAYBILL_SMS) == 0 }
        rule.onNodeWithText("Three crates of soda reached Westlands").performClick()
        rule.onNodeWithText("PUSH").assertIsDisplayed()
        rule.onNodeWithText("CLOSE").performClick()
        // No PUSH node after CLOSE means the details dialog has gone.
        assertEquals(0, rule.onAllNodesWithTextCount("PUSH"))
    }

    @Test fun incomingMpesaSmsGoesOnTopAndIsPushedAtOnce() {
        configureDevice()
        Phone.addSms(app, "MPESA", "older message from MPESA", 1_000)
        launch()
        waitForText("older message from MPESA")
        // The message arrives after launch, so this tests the live receive path. SENT must appear
        // without any tap.
        Phone.receiveSms(app, "MPESA", PAYBILL_SMS)
        waitForText("SENT")
        val tx = backOffice.transactions.single()
        // The amount stays as the written string, comma included, not a number.
        assertEquals("SLC4H7K2QX" to "1,250.00", tx.code to tx.amount)
        assertTrue(rule.onNodeWithText(PAYBILL_SMS).getBoundsInRoot().top < rule.onNodeWithText("older message from MPESA").getBoundsInRoot().top)
    }

    @Test fun pushFromTheDetailsToastsAndLogsTheResult() {
        configureDevice()
        Phone.addSms(app, "MPESA", PAYBILL_SMS, 1_000)
        // This one comes from MPESA but is not a confirmation, so its push is expected to be
        // rejected as INVALID_FORMAT.
        Phone.addSms(app, "MPESA", "Dear customer, M-PESA will be unavailable tonight", 2_000)
        launch()
        waitForText(PAYBILL_SMS)
        rule.onNodeWithText(PAYBILL_SMS).performClick()
        rule.onNodeWithText("PUSH").performClick()
        // The toast repeats the message in the server's reply.
        idleUntil { ShadowToast.getTextOfLatestToast() == "Transaction SLC4H7K2QX of Ksh 1,250.00 recorded" }
        rule.onNodeWithText("CLOSE").performClick()
        waitForText("SENT")

        rule.onNodeWithText("Dear customer, M-PESA will be unavailable tonight").performClick()
        rule.onNodeWithText("PUSH").performClick()
        waitForText("INVALID_FORMAT")
        val logs = runBlocking { db.smsLogDao().getAllLogs().first() }
        // Logs come back newest first, so the rejected push, made second, is at index 0.
        assertEquals(listOf("INVALID_FORMAT", "SENT"), logs.map { it.status })
        assertEquals("Message format not recognised", logs[0].errorMessage)
    }

    @Test fun transactionLogsShowNewestFirstAndGoBack() {
        runBlocking {
            // The rows are inserted oldest first, so showing "newer push" on top proves the list
            // sorts by time, not by insert order.
            db.smsLogDao().insertLog(SmsLogEntity("1", "MPESA", "older push", 1_000, "SENT", null))
            db.smsLogDao().insertLog(SmsLogEntity("2", "MPESA", "newer push", 5_000, "FAILED", "Invalid API key"))
        }
        launch()
        rule.onNodeWithContentDescription("Transaction Logs").performClick()
        waitForText("newer push")
        // A failed log shows its error message in the list.
        rule.onNodeWithText("Invalid API key").assertIsDisplayed()
        assertTrue(rule.onNodeWithText("newer push").getBoundsInRoot().top < rule.onNodeWithText("older push").getBoundsInRoot().top)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Search messages").assertIsDisplayed()
    }
}
