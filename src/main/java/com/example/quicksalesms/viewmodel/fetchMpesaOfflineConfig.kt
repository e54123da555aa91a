/*
 * Fetches the offline M-Pesa configuration for one device and branch from the settings controller
 * on the IO dispatcher. On HTTP 200 with a JSON object body it returns that object with a null
 * error. In every other case it returns null with an error string, so callers such as
 * loadMpesaConfig check both sides of the pair.
 */
package com.example.quicksalesms.viewmodel

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONTokener

suspend fun MainViewModel.fetchMpesaOfflineConfig(
    baseUrl: String,
    deviceId: String,
    branchId: String
): Pair<JSONObject?, String?> {
    val actionParam = "getmpesaofflineconfig=true"
    val deviceIdParam = "&deviceid=${URLEncoder.encode(deviceId, "UTF-8")}"
    val branchIdParam = "&branchid=${URLEncoder.encode(branchId, "UTF-8")}"
    // Each id is URL-encoded, so a branch id "a b" is sent as "branchid=a+b".
    val getParams = "$actionParam$deviceIdParam$branchIdParam"

    val safeBaseUrl = if (!baseUrl.endsWith("/")) "$baseUrl/" else baseUrl
    val fullUrl = "${safeBaseUrl}controllers/settingoperations.php?$getParams"

    Log.i("SettingsAPI", "FETCH CONFIG REQUEST URL (GET): $fullUrl")

    return withContext(Dispatchers.IO) {
        try {
            val url = URL(fullUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                // Both the connect limit and the read limit are 10 seconds, shorter than the 15
                // seconds used for the branch request.
                connectTimeout = 10000
                readTimeout = 10000
            }
            val code = connection.responseCode
            if (code == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                // The body carries the API key, so only its size is logged
                Log.i("SettingsAPI", "FETCH CONFIG RESPONSE: ${response.length} chars")
                try {
                    val parsed = JSONTokener(response).nextValue()
                    // Arrays and bare values are rejected because callers read named fields from
                    // the result.
                    if (parsed is JSONObject) {
                        return@withContext parsed to null
                    } else {
                        return@withContext null to "Expected JSON Object"
                    }
                } catch (e: Exception) {
                    return@withContext null to "Parse Error: ${e.message}"
                }
            } else {
                return@withContext null to "Server error: $code"
            }
        } catch (e: Exception) {
            Log.e("SettingsAPI", "Exception in fetchMpesaOfflineConfig: ${e.message}", e)
            // Falls back to toString when the exception has no message, so the error side of the
            // pair is never null here.
            return@withContext null to (e.message ?: e.toString())
        }
    }
}
