/*
 * Requests a user's branch list from the settings controller with a GET call on the IO dispatcher.
 * It returns a pair: the parsed JSON value with a null error when the body parses, or null with a
 * message naming the stage that failed (HTTP status, JSON parsing or the network).
 */
package com.example.quicksalesms.viewmodel

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONTokener

suspend fun MainViewModel.fetchBranchesFromApi(userId: String, baseUrl: String): Pair<Any?, String?> {
    val getParams = "getbranches=true&userid=${URLEncoder.encode(userId, "UTF-8")}"
    
    // Adds a trailing slash when it is missing, so base "api" and base "api/" both become
    // "api/controllers/settingoperations.php".
    val safeBaseUrl = if (!baseUrl.endsWith("/")) "$baseUrl/" else baseUrl
    val fullUrl = "${safeBaseUrl}controllers/settingoperations.php?$getParams"
    
    Log.i("SettingsAPI", "REQUEST URL (GET): $fullUrl")
    
    return withContext(Dispatchers.IO) {
        try {
            val url = URL(fullUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 15000
            }
            
            val code = connection.responseCode
            Log.i("SettingsAPI", "HTTP RESPONSE CODE: $code")
            
            if (code == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                Log.i("SettingsAPI", "HTTP RESPONSE BODY: $response")
                
                // nextValue returns whatever the top-level JSON value is, such as an object, an
                // array, a string or a number, which is why the first element of the pair is typed
                // Any?.
                val parsed = try {
                    JSONTokener(response).nextValue()
                } catch (e: Exception) {
                    Log.e("SettingsAPI", "JSON Parsing Error: ${e.message}")
                    return@withContext null to "Invalid JSON: ${e.message}"
                }
                return@withContext parsed to null
            } else {
                Log.e("SettingsAPI", "HTTP ERROR CODE: $code")
                return@withContext null to "Server error code: $code"
            }
        } catch (e: Exception) {
            Log.e("SettingsAPI", "NETWORK ERROR: ${e.message}", e)
            return@withContext null to "Network failed: ${e.message}"
        }
    }
}
