/*
 * Shows a toast for a push outcome: the server message on "success", a format warning when match
 * is false, otherwise the error text.
 */
package com.example.quicksalesms.viewmodel

import android.widget.Toast
import org.json.JSONObject

fun showPushResult(model: MainViewModel, result: JSONObject?, error: String?) {
    if (result != null && result.optString("status") == "success") {
        Toast.makeText(model.getApplication(), result.optString("message", "Message pushed successfully"), Toast.LENGTH_SHORT).show()
    } else {
        if (result != null && result.has("match") && !result.optBoolean("match")) {
            Toast.makeText(model.getApplication(), "Incorrect message Format", Toast.LENGTH_SHORT).show()
        } else if (error != null) {
            Toast.makeText(model.getApplication(), "Push failed: $error", Toast.LENGTH_SHORT).show()
        }
    }
}
