package com.example.quicksalesms

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ServerSettingsTest : AppTest() {

    private fun openServers() = launch().also { rule.onNodeWithText("Servers").performClick() }

    private fun login(username: String = "cashier", password: String = "till2026") {
        rule.onNodeWithText("Username").performTextReplacement(username)
        rule.onNodeWithText("Password").performTextReplacement(password)
        rule.onNodeWithText("LOGIN").performClick()
    }

    /**
     * Matches by label plus the field's editable text, so a masked value and a shown value can be
     * told apart.
     */
    private fun field(label: String, shown: String) =
        rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString(shown)))

    /**
     * onNode needs exactly one match, so the field labelled `label` must contain a single
     * clickable node, its visibility toggle.
     */
    private fun toggle(label: String) = rule.onNode(hasClickAction() and hasAnyAncestor(hasText(label))).performClick()

    @Test fun loginConnectsAndSavesTheCredentials() {
        openServers()
        rule.onNodeWithText("Server Settings").assertExists()
        login()
        waitForText("Connected to Service")
        // "7" is the user id from the login reply, stored as a string.
        assertEquals(listOf("cashier", "7", backOffice.baseUrl), listOf("username", "user_id", "base_url").map { prefs.getString(it, null) })
        // Only checks that the raw password is not contained in the stored value.
        assertFalse(prefs.getString("password", null)!!.contains("till2026"))
    }

    @Test fun loginRefusesBlankFieldsAndShowsTheServersAnswers() {
        openServers()
        rule.onNodeWithText("Base URL").performTextReplacement("")
        login()
        waitForText("Base URL cannot be blank")
        // Each blank field gets its own message and takes focus.
        rule.onNodeWithText("Base URL").assertIsFocused()
        rule.onNodeWithText("Base URL").performTextReplacement(backOffice.baseUrl)
        login(password = "")
        waitForText("Password cannot be blank")
        rule.onNodeWithText("Password").assertIsFocused()
        login(username = "")
        waitForText("Username cannot be blank")
        rule.onNodeWithText("Username").assertIsFocused()

        login(password = "wrong")
        waitForText("Invalid credentials: Wrong username or password")
        rule.onNodeWithText("Base URL").performTextReplacement(backOffice.baseUrl + "/missing")
        login()
        // A 404 from the login path is reported with the full login URL built from the typed base
        // URL.
        waitForText("Invalid endpoint detected: ${backOffice.baseUrl}/missing/controllers/useroperations.php")
        // baseUrl reads the port of the running server and throws once it has stopped, so it is
        // taken before stop.
        val stoppedUrl = backOffice.baseUrl.also { backOffice.stop() }
        rule.onNodeWithText("Base URL").performTextReplacement(stoppedUrl)
        login()
        waitForText("Connection failed:", substring = true)
        // A failed connection leaves the status at Offline.
        rule.onNodeWithText("Offline").assertExists()
    }

    @Test fun savedCredentialsLogInAgainAtStart() {
        val first = openServers()
        login()
        waitForText("Connected to Service")
        // Closing the first launch ends the activity. The second launch must reconnect from saved
        // preferences alone.
        first.close()
        openServers()
        waitForText("Connected to Service")
    }

    @Test fun branchesLoadWithTheFirstSelectedAndChoosingOneLoadsItsConfig() {
        configureDevice(branchId = "5", transType = "sendmoney")
        // With api_key removed, the wait below can only pass once choosing a branch fetches that
        // branch's config.
        prefs.edit().remove("api_key").commit()
        openServers()
        login()
        waitForText("Nairobi CBD")
        // Paybill / Till is expected while the first branch is selected. The send-money type set
        // for branch 5 shows only after Westlands is chosen.
        rule.onNodeWithText("Paybill / Till").assertIsSelected()
        rule.onNodeWithText("Nairobi CBD").performClick()
        rule.onNodeWithText("Westlands").performClick()
        idleUntil { prefs.getString("api_key", null) == backOffice.configs.getValue(DEVICE to "5").apiKey }
        rule.onNodeWithText("Send Money").assertIsSelected()
        rule.onNodeWithContentDescription("Refresh Branches").performClick()
        waitForText("Westlands")
    }

    @Test fun configOfDeviceAndBranchIsFilledInAndSaved() {
        val apiKey = configureDevice(transType = "sendmoney", path = "controllers/mpesa/confirm")
        // Every preference but base_url is cleared, so the endpoint, type and key checked below
        // must come from the server after login.
        prefs.edit().clear().putString("base_url", backOffice.baseUrl).commit()
        openServers()
        login()
        idleUntil { prefs.getString("api_key", null) == apiKey }
        field("Endpoint", "controllers/mpesa/confirm").assertExists()
        rule.onNodeWithText("Send Money").assertIsSelected()
        toggle("API Key")
        field("API Key", apiKey).assertExists()
        assertEquals(listOf("controllers/mpesa/confirm", "sendmoney"), listOf("server_address", "transaction_type").map { prefs.getString(it, null) })
    }

    @Test fun saveAndConnectPostsTheConfigAndReadsItBack() {
        openServers()
        login()
        waitForText("Nairobi CBD")
        rule.onNodeWithText("Endpoint").performTextReplacement("")
        rule.onNodeWithText("SAVE & CONNECT").performClick()
        // A blank endpoint is refused with its own message.
        waitForText("Endpoint cannot be blank")

        rule.onNodeWithText("Endpoint").performTextReplacement("controllers/mpesa/confirm")
        rule.onNodeWithText("SAVE & CONNECT").performClick()
        waitForText("Configuration saved successfully")
        val saved = backOffice.configs.getValue(DEVICE to "3")
        // The server stores the endpoint as an absolute URL: the base URL plus the relative path.
        assertEquals(backOffice.baseUrl + "/controllers/mpesa/confirm", saved.endpoint)
        idleUntil { prefs.getString("api_key", null) == saved.apiKey }

        backOffice.stop()
        rule.onNodeWithText("SAVE & CONNECT").performClick()
        // After stop, the same button must report a connection error.
        waitForText("Connection Error:", substring = true)
    }

    @Test fun transactionTypeIsSavedSecretsShowAndEndpointDropsThePastedBaseUrl() {
        val apiKey = configureDevice()
        openServers()
        rule.onNodeWithText("Password").performTextReplacement("till2026")
        // Eight bullets for an eight-character password: secrets are masked until toggled.
        field("Password", "\u2022".repeat(8)).assertExists()
        toggle("Password")
        field("Password", "till2026").assertExists()
        login()
        waitForText("Nairobi CBD")

        rule.onNodeWithText("Send Money").performClick()
        assertEquals("sendmoney", prefs.getString("transaction_type", null))
        rule.onNodeWithText("Endpoint").performTextReplacement(backOffice.baseUrl + "/controllers/pasted")
        // Pasting a full URL keeps only the path after the base URL.
        field("Endpoint", "controllers/pasted").assertExists()
        field("API Key", "\u2022".repeat(apiKey.length)).assertExists()
        toggle("API Key")
        field("API Key", apiKey).assertExists()
    }

    @Test fun logoutClearsTheLoginAndKeepsTheConnection() {
        configureDevice()
        openServers()
        login()
        waitForText("Connected to Service")
        rule.onNodeWithContentDescription("Logout").performClick()
        waitForText("Offline")
        // Logout removes the login keys but keeps base_url, server_address and api_key.
        listOf("username", "password", "user_id").forEach { assertFalse(prefs.contains(it)) }
        // "controllers/mpesaoffline" is the default relative endpoint when none was loaded.
        assertEquals(listOf(backOffice.baseUrl, "controllers/mpesaoffline"), listOf("base_url", "server_address").map { prefs.getString(it, null) })
        assertEquals(backOffice.configs.getValue(DEVICE to "3").apiKey, prefs.getString("api_key", null))
    }
}
