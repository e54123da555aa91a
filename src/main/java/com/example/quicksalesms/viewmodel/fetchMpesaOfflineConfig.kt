package com.example.quicksalesms.viewmodel

import android.util.Log

/**
 * Returns (JSONObject, null) on success or (null, error message); a JSON array or bare value is
 * rejected as an error.
 */
suspend fun MainViewModel.fetchMpesaOfflineConfig(
    baseUrl: String,
    deviceId: String,
    branchId: String
): Pair<org.json.JSONObject?, String?> {
    val dParam = "getmpesaofflineconfig=true"
    val dDeviceId = "&deviceid=${java.net.URLEncoder.encode(deviceId, "UTF-8")}"
    val dBranchId = "&branchid=${java.net.URLEncoder.encode(branchId, "UTF-8")}"
    val data = "$dParam$dDeviceId$dBranchId"

    val safeBaseUrl = if (!baseUrl.endsWith("/")) "$baseUrl/" else baseUrl
    val fullUrl = "${safeBaseUrl}controllers/settingoperations.php?$data"

    Log.i("SettingsAPI", "FETCH CONFIG REQUEST URL (GET): $fullUrl")

    return kotlinx.coroutines.Dispatchers.IO.let { dispatcher ->
        kotlinx.coroutines.withContext(dispatcher) {
            try {
                val url = java.net.URL(fullUrl)
                val connection = url.openConnection() as java.net.HttpURLConnection
                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = 10000
                    readTimeout = 10000
                }
                val code = connection.responseCode
                if (code == 200) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    // The body carries the API key, so only its size is logged
                    Log.i("SettingsAPI", "FETCH CONFIG RESPONSE: ${response.length} chars")
                    try {
                        val tokener = org.json.JSONTokener(response)
                        val parsed = tokener.nextValue()
                        if (parsed is org.json.JSONObject) {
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
                Log.e("SettingsAPI", "Exception in saveMpesaOfflineConfig: ${e.message}", e)
                // Falls back to the exception's toString when it carries no message.
                return@withContext null to (e.message ?: e.toString())
            }
        }
    }
}
