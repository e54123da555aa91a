/*
 * Sends a form-encoded login POST to the server's user-operations controller and turns the reply
 * into a pair where exactly one side is non-null: the parsed JSON object on success, or an error
 * message. Network, HTTP and parse failures are caught and reported as text rather than thrown, so
 * callers only inspect the pair.
 */
package com.example.quicksalesms.viewmodel

import org.json.JSONObject
import org.json.JSONTokener
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

suspend fun performLoginRequest(baseUrl: String, user: String, pass: String): Pair<JSONObject?, String?> {
    val loginUrl = if (baseUrl.endsWith("/")) "${baseUrl}controllers/useroperations.php" else "$baseUrl/controllers/useroperations.php"
    val postData = "loginuser=true&username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}"
    
    android.util.Log.i("LoginAPI", "LOGIN REQUEST URL: $loginUrl")
    // The password is masked so it never reaches the log
    android.util.Log.i("LoginAPI", "LOGIN REQUEST DATA: ${postData.replace(Regex("password=[^&]*"), "password=***")}")

    return try {
        val connection = URL(loginUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        OutputStreamWriter(connection.outputStream).use { it.write(postData) }
        
        val responseCode = connection.responseCode
        android.util.Log.i("LoginAPI", "LOGIN RESPONSE CODE: $responseCode")
        
        val responseBody = when (responseCode) {
            HttpURLConnection.HTTP_OK -> connection.inputStream.bufferedReader().use { it.readText() }
            HttpURLConnection.HTTP_NOT_FOUND -> {
                android.util.Log.e("LoginAPI", "404 Not Found: $loginUrl")
                // Returns from the whole function, skipping body logging and JSON parsing; a 404
                // gets its own message naming the URL.
                return null to "Invalid endpoint detected: $loginUrl"
            }
            else -> {
                android.util.Log.e("LoginAPI", "Response Error Code: $responseCode")
                return null to "Server returned error code: $responseCode"
            }
        }
        
        android.util.Log.i("LoginAPI", "LOGIN RESPONSE BODY: $responseBody")
        try {
            // nextValue accepts any JSON value, so an array or bare string reply is rejected by
            // the type check below.
            val json = JSONTokener(responseBody).nextValue()
            if (json is JSONObject) json to null else null to "Invalid response: Expected JSON Object"
        } catch (e: Exception) {
            null to "JSON Parse Error: ${e.message}"
        }
    } catch (e: Exception) { 
        android.util.Log.e("LoginAPI", "Login Error: ${e.message}", e)
        null to "Connection failed: ${e.message}" 
    }
}
