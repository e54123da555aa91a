package com.example.quicksalesms

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.quicksalesms.data.RecipientEntity
import com.example.quicksalesms.stubs.Phone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class RecipientsTest : AppTest() {

    /**
     * The id is left out, so recipients added through the screen can be compared without knowing
     * their id.
     */
    private fun saved() = runBlocking { db.recipientDao().getAllRecipients().first() }.map { listOf(it.name, it.detail, it.type, it.imageResName) }

    private fun openAddScreen() {
        launch()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("ADD RECIPIENT").performClick()
    }

    @Test fun recipientsShowWithLogosDeleteAndGoToAdd() {
        runBlocking {
            db.recipientDao().insertRecipient(RecipientEntity("r1", "MPESA", "MPESA", "Shortcode", imageResName = "ic_mpesa"))
            db.recipientDao().insertRecipient(RecipientEntity("r2", "Peter Otieno", "+254722000111", "Phone"))
        }
        launch()
        rule.onNodeWithText("Settings").performClick()
        waitForText("Peter Otieno")
        rule.onNodeWithContentDescription("MPESA logo").assertExists()
        rule.onNodeWithContentDescription("Delete Peter Otieno").performClick()
        idleUntil { rule.onAllNodesWithTextCount("Peter Otieno") == 0 }
        // Only the deleted row leaves the database. The other row keeps its logo resource name.
        assertEquals(listOf(listOf("MPESA", "MPESA", "Shortcode", "ic_mpesa")), saved())
        rule.onNodeWithText("ADD RECIPIENT").performClick()
        rule.onNodeWithText("Recipient Details").assertExists()
    }

    @Test fun platformFillsLogoAndSenderId() {
        openAddScreen()
        rule.onNodeWithText("Select Platform").performClick()
        rule.onNodeWithText("Co-operative Bank").performClick()
        rule.onNodeWithText("COOPBANK").assertExists()
        rule.onNodeWithContentDescription("Recipient Logo").assertExists()
        rule.onNodeWithText("ADD RECIPIENT").performClick()
        waitForText("COOPBANK")
        rule.onNodeWithContentDescription("Co-operative Bank logo").assertExists()
        // Picking a platform fills the sender id as the detail and stores type Phone with the
        // logo's resource name.
        assertEquals(listOf(listOf("Co-operative Bank", "COOPBANK", "Phone", "ic_coop")), saved())
    }

    /**
     * A blank name becomes "New Recipient". The type follows the number: ten digits give Phone,
     * six give Shortcode. Custom entries have no logo, so the logo is null.
     */
    @Test fun customNumberGetsDefaultNameAndTypeByLength() {
        openAddScreen()
        rule.onNodeWithText("Custom").performClick()
        rule.onNodeWithText("Account / Phone Number").performTextInput("0712345678")
        rule.onNodeWithText("ADD RECIPIENT").performClick()
        waitForText("New Recipient")
        rule.onNodeWithText("ADD RECIPIENT").performClick()
        rule.onNodeWithText("Custom").performClick()
        rule.onNodeWithText("Account / Phone Number").performTextInput("522533")
        rule.onNodeWithText("Recipient Name (Optional)").performTextInput("Shop Till")
        rule.onNodeWithText("ADD RECIPIENT").performClick()
        waitForText("Shop Till")
        assertEquals(listOf(listOf("New Recipient", "0712345678", "Phone", null), listOf("Shop Till", "522533", "Shortcode", null)), saved())
    }

    @Test fun contactIsSearchedByNameOrNumberAndSavedOnTap() {
        Phone.addContact(app, "Jane Wanjiku", "0712345678")
        Phone.addContact(app, "Peter Otieno", "+254722000111")
        openAddScreen()
        rule.onNodeWithText("Contact").performClick()
        rule.waitForIdle()
        // The contact list stays empty until something is searched.
        assertEquals(0, rule.onAllNodesWithTextCount("Jane Wanjiku"))
        // Replacement rather than input, so each query replaces the previous one. A digit fragment
        // must match inside a number with a country prefix.
        rule.onNodeWithText("Search Contacts").performTextReplacement("722000")
        waitForText("Peter Otieno")
        assertEquals(0, rule.onAllNodesWithTextCount("Jane Wanjiku"))
        // A lower-case query still finds the name, so contact search ignores case.
        rule.onNodeWithText("Search Contacts").performTextReplacement("jane")
        waitForText("Jane Wanjiku")
        rule.onNodeWithText("Jane Wanjiku").performClick()
        waitForText("0712345678")
        assertEquals(listOf(listOf("Jane Wanjiku", "0712345678", "Phone", null)), saved())
    }
}
