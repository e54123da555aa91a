// The README's start command host, used by the start command
// (mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false): starts the back office
// stand-in, fills the phone stand-ins, launches MainActivity, prints the texts on the screen and
// saves target/start/inbox.png.
package com.example.quicksalesms.stubs

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.quicksalesms.MainActivity
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val backOffice = BackOffice().start()
        try {
            val app = ApplicationProvider.getApplicationContext<Application>()
            app.getSharedPreferences("server_prefs", Context.MODE_PRIVATE).edit().putString("base_url", backOffice.baseUrl).commit()
            Phone.install()
            val now = ZonedDateTime.now(ZoneId.systemDefault())
            fun on(t: ZonedDateTime) = "on ${t.format(DateTimeFormatter.ofPattern("d/M/yy"))} at ${t.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))}"
            val t1 = now.minusMinutes(95); val t2 = now.minusMinutes(40); val t3 = now.minusMinutes(20); val t4 = now.minusMinutes(5)
            Phone.addSms(app, "MPESA", "SLC4H7K2QX Confirmed. Ksh1,250.00 received from JOHN KAMAU 254712345678 ${on(t1)}. New M-PESA balance is Ksh18,430.00.", t1.toInstant().toEpochMilli())
            Phone.addSms(app, "+254722000111", "Please confirm the 3 crates of soda reached Westlands.", t2.toInstant().toEpochMilli())
            Phone.addSms(app, "MPESA", "SLC2B9F1MZ Confirmed. You have received Ksh500.00 from JANE WANJIKU 0712345678 ${on(t3)} New M-PESA balance is Ksh18,930.00.", t3.toInstant().toEpochMilli())
            Phone.addSms(app, "+254733999888", "Your order is ready for pickup.", t4.toInstant().toEpochMilli())
            Phone.addContact(app, "Peter Otieno", "+254722000111")
            Phone.addContact(app, "Jane Wanjiku", "0712345678")
            shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS)

            ActivityScenario.launch(MainActivity::class.java).use {
                // The inbox loads on a background thread: wait until the screen stops changing
                var shown = emptyList<String>()
                var same = 0
                val deadline = System.currentTimeMillis() + 15_000
                while (same < 3 && System.currentTimeMillis() < deadline) {
                    Thread.sleep(100)
                    rule.waitForIdle()
                    val texts = texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
                    if (texts == shown) same++ else { shown = texts; same = 0 }
                }
                println("Back office: ${backOffice.baseUrl}\n--- screen ---\n" + shown.joinToString("\n") + "\n--------------")
                val png = File("target/start/inbox.png").apply { parentFile!!.mkdirs() }
                png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${png.absolutePath}")
            }
        } finally {
            backOffice.stop()
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        (listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }).filter { it.isNotBlank() } +
            node.children.flatMap { texts(it) }
}
