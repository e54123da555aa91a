/*
 * Loads the M-Pesa config through fetchMpesaOfflineConfig and copies each non-blank field into
 * view model state and shared preferences. Each field is taken from the first non-blank of several
 * key spellings. A blank field leaves the existing state and preferences untouched. showErrors
 * controls both the refresh flag and the user-facing error messages, so a silent load changes
 * neither.
 */
package com.example.quicksalesms.viewmodel

import android.util.Log

suspend fun MainViewModel.loadMpesaConfig(showErrors: Boolean, baseUrl: String, deviceId: String, branchId: String) {
    // The refresh flag is cleared straight after the fetch, before any fields are parsed.
    if (showErrors) _isRefreshingBranches.value = true
    val (result, error) = fetchMpesaOfflineConfig(baseUrl, deviceId, branchId)
    if (showErrors) _isRefreshingBranches.value = false

    if (error == null && result != null) {
        // optString returns "" for a missing key, so the chain falls through to the next spelling.
        // For example, {"apikey":"k"} yields "k".
        var configApiKey = result.optString("config")
        if (configApiKey.isBlank()) configApiKey = result.optString("apikey")
        if (configApiKey.isBlank()) configApiKey = result.optString("api_key")

        var transType = result.optString("transtype")
        if (transType.isBlank()) transType = result.optString("transaction_type")
        if (transType.isBlank()) transType = result.optString("trans_type")

        if (transType.isNotBlank()) {
            // The match ignores case, so "SendMoney" maps to SendMoney. Any other non-blank value,
            // such as "till", maps to PaybillTill. The value is saved in lowercase.
            _transactionType.value = if (transType.lowercase() == "sendmoney") {
                TransactionType.SendMoney
            } else {
                TransactionType.PaybillTill
            }
            Log.i("SettingsAPI", "Transaction type populated: $transType")
            prefs.edit().putString("transaction_type", transType.lowercase()).apply()
        }

        if (configApiKey.isNotBlank()) {
            _apiKey.value = configApiKey
            prefs.edit().putString("api_key", configApiKey).apply()
            Log.i("SettingsAPI", "API Key populated successfully")
        }

        val endpoint = result.optString("endpoint")
        if (endpoint.isNotBlank()) {
            var finalEndpoint = endpoint
            // Keep the endpoint relative to the base URL when a full URL is returned
            if (finalEndpoint.startsWith(_baseUrl.value)) {
                finalEndpoint = finalEndpoint.removePrefix(_baseUrl.value).removePrefix("/")
            }
            _serverAddress.value = finalEndpoint
            prefs.edit().putString("server_address", finalEndpoint).apply()
            Log.i("SettingsAPI", "Endpoint populated successfully: $finalEndpoint")
        }

        // This warns only when all three fields are blank. A response that supplies any one of
        // them counts as success.
        if (configApiKey.isBlank() && endpoint.isBlank() && transType.isBlank()) {
            Log.w("SettingsAPI", "Required fields missing in response")
            if (showErrors) _loginError.value = "Configuration saved but failed to retrieve details"
        }
    } else {
        Log.e("SettingsAPI", "Failed to fetch config: $error")
        if (showErrors) _loginError.value = "Failed to retrieve API Key: $error"
    }
}
