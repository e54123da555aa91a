/*
 * Registers an offline M-Pesa configuration for a branch, device and user by posting it to the
 * settings controller, then returns the parsed JSON object or an error message. The request is
 * built and logged before the connection opens; everything from connecting to parsing runs inside
 * one try, so failures come back as text.
 */
package com.example.quicksalesms.viewmodel

import org.json.JSONObject
import org.json.JSONTokener
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

suspend fun saveMpesaOfflineConfig(baseUrl: String, branchId: String, deviceId: String, userId: String, endpoint: String, transType: String): Pair<JSONObject?, String?> {
    // Same single-slash joining as the login request, but against settingoperations.php.
    val settingsUrl = if (baseUrl.endsWith("/")) "${baseUrl}controllers/settingoperations.php" else "$baseUrl/controllers/settingoperations.php"
    
    // The savempesaofflineconfig flag comes first; the base URL is also sent as a field, alongside
    // being used to build the target address.
    val postData = "savempesaofflineconfig=true&" +
                   "branchid=${URLEncoder.encode(branchId, "UTF-8")}&" +
                   "deviceid=${URLEncoder.encode(deviceId, "UTF-8")}&" +
                   "userid=${URLEncoder.encode(userId, "UTF-8")}&" +
                   "baseurl=${URLEncoder.encode(baseUrl, "UTF-8")}&" +
                   "endpoint=${URLEncoder.encode(endpoint, "UTF-8")}&" +
                   "transtype=${URLEncoder.encode(transType, "UTF-8")}"
    
    android.util.Log.i("SettingsAPI", "SAVE CONFIG REQUEST URL: $settingsUrl")
    android.util.Log.i("SettingsAPI", "SAVE CONFIG REQUEST DATA: $postData")

    return try {
        val connection = URL(settingsUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        OutputStreamWriter(connection.outputStream).use { it.write(postData) }

        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            val responseStr = connection.inputStream.bufferedReader().use { it.readText() }
            android.util.Log.i("SettingsAPI", "SAVE CONFIG RESPONSE: $responseStr")
            try {
                val json = JSONTokener(responseStr).nextValue()
                if (json is JSONObject) json to null else null to "Expected JSON Object response"
            } catch (e: Exception) {
                null to "Parse Error: ${e.message}"
            }
        } else {
            null to "Server error: ${connection.responseCode}"
        }
    } catch (e: Exception) {
        android.util.Log.e("SettingsAPI", "Exception in saveMpesaOfflineConfig: ${e.message}", e)
        // Falls back to toString when the exception has no message, so the error side is never
        // null here.
        null to (e.message ?: e.toString())
    }
}
