package com.example.quicksalesms

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.quicksalesms.data.AppDatabase
import com.example.quicksalesms.stubs.BackOffice
import com.example.quicksalesms.stubs.Phone
import com.example.quicksalesms.viewmodel.saveMpesaOfflineConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app as a user has it: the phone stand-ins registered with the app's permissions granted, the
 * back-office stand-in running, and a fresh database for each test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    val prefs get() = app.getSharedPreferences("server_prefs", Context.MODE_PRIVATE)
    lateinit var backOffice: BackOffice
    val db get() = AppDatabase.getDatabase(app)

    @Before fun startPhoneAndBackOffice() {
        // One application per test: drop the singletons that an earlier test's application made
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        backOffice = BackOffice().start()
        Phone.install()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE)
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS)
        prefs.edit().putString("base_url", backOffice.baseUrl).commit()
    }

    @After fun stopBackOffice() = backOffice.stop()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun waitForText(text: String, substring: Boolean = false) =
        idleUntil { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Runs the main looper until [condition] holds (Robolectric's looper only runs when told to). */
    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Saves the device's M-Pesa config on the back office and keeps its API key in the app's settings. */
    fun configureDevice(branchId: String = "3", transType: String = "paybill", path: String = "controllers/mpesaoffline"): String {
        val endpoint = backOffice.baseUrl + "/" + path
        runBlocking { saveMpesaOfflineConfig(backOffice.baseUrl, branchId, DEVICE, "7", endpoint, transType) }
        val apiKey = backOffice.configs.getValue(DEVICE to branchId).apiKey
        prefs.edit().putString("api_key", apiKey).putString("server_address", path).commit()
        return apiKey
    }

    companion object {
        const val DEVICE = "device-7f3a"
        const val PAYBILL_SMS = "SLC4H7K2QX Confirmed. Ksh1,250.00 received from JOHN KAMAU 254712345678 on 12/12/26 at 10:15 AM. New M-PESA balance is Ksh18,430.00."
    }
}

fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
