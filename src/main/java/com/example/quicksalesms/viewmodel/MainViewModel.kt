/*
 * Holds the UI state for an SMS-forwarding app and runs its network and database work. Every field
 * is a Compose mutable state exposed read-only. Fields are seeded from SharedPreferences and
 * written back after login, config loads and transaction-type changes. At startup it opens Room
 * flows for recipients and SMS logs, loads branches for a saved user id and may log in
 * automatically. A successful login loads branches, and choosing a branch fetches that branch's
 * config, which overwrites the API key, endpoint and transaction type. Incoming SMS from the
 * special sender are posted to base URL plus endpoint with a device id, and each outcome is logged
 * to Room.
 */
package com.example.quicksalesms.viewmodel

import android.app.Application
import android.content.Context
import android.provider.ContactsContract
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.quicksalesms.R
import com.example.quicksalesms.data.AppDatabase
import com.example.quicksalesms.data.RecipientRepository
import com.example.quicksalesms.data.SmsLogDao
import com.example.quicksalesms.data.SmsLogEntity
import com.example.quicksalesms.data.SmsMessage
import com.example.quicksalesms.data.SmsRepository
import com.example.quicksalesms.data.toEntity
import com.example.quicksalesms.data.toRecipient
import java.net.NetworkInterface
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import org.json.JSONArray
import org.json.JSONObject
import com.example.quicksalesms.viewmodel.fetchBranchesFromApi as fetchBranchesFromServer
import com.example.quicksalesms.viewmodel.fetchMpesaOfflineConfig as fetchMpesaOfflineConfigFromServer
import com.example.quicksalesms.viewmodel.pushSmsToEndpoint as sendSmsRequest
import com.example.quicksalesms.viewmodel.saveMpesaOfflineConfig as postMpesaOfflineConfig

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val smsRepository = SmsRepository(application)
    /**
     * One preferences file holds every persisted setting: base_url, server_address, username,
     * password, api_key, user_id and transaction_type.
     */
    internal val prefs = application.getSharedPreferences("server_prefs", Context.MODE_PRIVATE)

    internal val _smsLogs = mutableStateOf<List<SmsLogEntity>>(emptyList())
    val smsLogs: State<List<SmsLogEntity>> = _smsLogs
    
    /**
     * getString is nullable in its Kotlin signature, so the default is repeated after the elvis to
     * get a non-null String.
     */
    internal val _baseUrl = mutableStateOf(prefs.getString("base_url", "https://pos-backend.example/pos") ?: "https://pos-backend.example/pos")
    val baseUrl: State<String> = _baseUrl

    internal val _serverAddress = mutableStateOf(prefs.getString("server_address", "controllers/mpesaoffline") ?: "controllers/mpesaoffline")
    val serverAddress: State<String> = _serverAddress
    
    private val _username = mutableStateOf(prefs.getString("username", "") ?: "")
    val username: State<String> = _username
    
    /**
     * A saved password goes through decryptPassword only when the key exists; a missing key gives
     * an empty string, which stops the auto-login in init.
     */
    private val _password = mutableStateOf(prefs.getString("password", null)?.let { decryptPassword(it) } ?: "")
    val password: State<String> = _password
    
    internal val _apiKey = mutableStateOf(prefs.getString("api_key", "") ?: "")
    val apiKey: State<String> = _apiKey

    private val _isPasswordVisible = mutableStateOf(false)
    val isPasswordVisible: State<Boolean> = _isPasswordVisible

    private val _isApiKeyVisible = mutableStateOf(false)
    val isApiKeyVisible: State<Boolean> = _isApiKeyVisible

    /**
     * Null when no id was saved; init checks it to decide whether to load branches before any
     * login.
     */
    private val _userId = mutableStateOf(prefs.getString("user_id", null))
    val userId: State<String?> = _userId

    /**
     * Always starts false. Only a successful onLoginClick sets it true, so a saved user id alone
     * does not count as logged in.
     */
    private val _isLoggedIn = mutableStateOf(false)
    val isLoggedIn: State<Boolean> = _isLoggedIn

    private val _branches = mutableStateOf<List<Branch>>(emptyList())
    val branches: State<List<Branch>> = _branches

    private val _selectedBranch = mutableStateOf<Branch?>(null)
    val selectedBranch: State<Branch?> = _selectedBranch

    private val _currentScreen = mutableStateOf(Screen.Inbox)
    val currentScreen: State<Screen> = _currentScreen

    private val _messages = mutableStateOf<List<SmsMessage>>(emptyList())
    val messages: State<List<SmsMessage>> = _messages

    private val _searchQuery = mutableStateOf("")
    val searchQuery: State<String> = _searchQuery

    private val _selectedMessage = mutableStateOf<SmsMessage?>(null)
    val selectedMessage: State<SmsMessage?> = _selectedMessage

    internal val _recipients = mutableStateOf<List<Recipient>>(emptyList())
    val recipients: State<List<Recipient>> = _recipients

    // New Recipient State
    private val _newRecipientName = mutableStateOf("")
    val newRecipientName: State<String> = _newRecipientName
    private val _newRecipientPhone = mutableStateOf("")
    val newRecipientPhone: State<String> = _newRecipientPhone
    /**
     * This placeholder label is also the reset value after saveRecipient, and in Platform mode it
     * becomes the saved name if no platform was picked.
     */
    private val _selectedPlatform = mutableStateOf("Select Platform")
    val selectedPlatform: State<String> = _selectedPlatform
    private val _recipientAddMode = mutableStateOf(RecipientAddMode.Platform)
    val recipientAddMode: State<RecipientAddMode> = _recipientAddMode

    /**
     * Typed Any? because it holds either a drawable resource id from onPlatformChange or whatever
     * onImageChange is given.
     */
    private val _recipientImageUri = mutableStateOf<Any?>(null)
    val recipientImageUri: State<Any?> = _recipientImageUri

    /**
     * Filled by loadContacts and de-duplicated by phone number; only read through
     * filteredContacts.
     */
    private val _allContacts = mutableStateOf<List<Contact>>(emptyList())
    private val _contactSearchQuery = mutableStateOf("")
    val contactSearchQuery: State<String> = _contactSearchQuery

    /**
     * Recomputed on each read. An empty query returns no contacts rather than all of them, so the
     * picker stays empty until the user types; a query of "07" matches any contact whose name or
     * number contains "07".
     */
    val filteredContacts: List<Contact> get() {
        if (_contactSearchQuery.value.isEmpty()) return emptyList()
        return _allContacts.value.filter { 
            it.name.contains(_contactSearchQuery.value, ignoreCase = true) || 
            it.phoneNumber.contains(_contactSearchQuery.value, ignoreCase = true) 
        }
    }

    internal val _loginError = mutableStateOf<String?>(null)
    val loginError: State<String?> = _loginError

    private val _saveSuccessMessage = mutableStateOf<String?>(null)
    val saveSuccessMessage: State<String?> = _saveSuccessMessage

    private val _isLoggingIn = mutableStateOf(false)
    val isLoggingIn: State<Boolean> = _isLoggingIn

    internal val _isRefreshingBranches = mutableStateOf(false)
    val isRefreshingBranches: State<Boolean> = _isRefreshingBranches

    /**
     * Any stored value other than "sendmoney" (case-insensitive), including a missing key, maps to
     * PaybillTill.
     */
    internal val _transactionType = mutableStateOf(if (prefs.getString("transaction_type", "paybill")?.lowercase() == "sendmoney") TransactionType.SendMoney else TransactionType.PaybillTill)
    val transactionType: State<TransactionType> = _transactionType

    /**
     * Both are assigned in init because they need the database instance.
     */
    private val recipientRepository: RecipientRepository
    private val smsLogDao: SmsLogDao

    init {
        Log.i("SettingsAPI", "MainViewModel initialized")
        val database = AppDatabase.getDatabase(application)
        recipientRepository = RecipientRepository(database.recipientDao())
        smsLogDao = database.smsLogDao()
        
        // Branches are fetched with the saved id at startup, before and independently of the
        // auto-login below.
        if (!_userId.value.isNullOrBlank()) {
            loadBranches(_userId.value)
        }
        
        // Load recipients from Room
        viewModelScope.launch {
            // collectLatest keeps _recipients in step with the table for the life of
            // viewModelScope, so insert and delete below never touch the list directly.
            recipientRepository.allRecipients.collectLatest { entities ->
                _recipients.value = entities.map { it.toRecipient(application) }
            }
        }
        
        // Load SMS logs from Room
        viewModelScope.launch {
            // pushSmsToServer only inserts rows; this collector is what publishes them to the UI.
            smsLogDao.getAllLogs().collectLatest { logs ->
                _smsLogs.value = logs
            }
        }

        // Auto-login if credentials are saved
        if (_username.value.isNotBlank() && _password.value.isNotBlank()) {
            // Runs only when both saved username and decrypted password are non-blank;
            // onLoginClick validates again and launches its own coroutine.
            onLoginClick()
        }
    }

    fun onTransactionTypeChange(type: TransactionType) {
        _transactionType.value = type
        prefs.edit().putString("transaction_type", if (type == TransactionType.PaybillTill) "paybill" else "sendmoney").apply()
    }

    /**
     * Uses the current id; loadBranches does nothing if it is null or blank.
     */
    fun refreshBranches() {
        loadBranches(_userId.value)
    }

    /**
     * Filters in two stages. A message is kept only if its address equals some recipient detail or
     * the special sender, case-insensitively and in full. The search text is then matched as a
     * substring of address or body. Example: a recipient with detail "ABC" keeps a message from
     * "abc" but drops one from "ABC2"; with query "pay", only kept messages whose address or body
     * contains "pay" remain.
     */
    val filteredMessages: List<SmsMessage> get() {
        // Only show messages from registered recipients (matched by detail) or from MPESA
        val filteredByRecipients = _messages.value.filter { message ->
            _recipients.value.any { recipient ->
                message.address.equals(recipient.detail, ignoreCase = true)
            } || message.address.equals("MPESA", ignoreCase = true)
        }

        return if (_searchQuery.value.isEmpty()) {
            filteredByRecipients
        } else {
            filteredByRecipients.filter { message ->
                message.address.contains(_searchQuery.value, ignoreCase = true) ||
                message.body.contains(_searchQuery.value, ignoreCase = true)
            }
        }
    }

    fun navigateTo(screen: Screen) {
        _currentScreen.value = screen
    }

    /**
     * Replaces the whole list, so messages prepended by addReceivedSms are replaced by whatever
     * the repository returns.
     */
    fun loadMessages() {
        viewModelScope.launch {
            _messages.value = smsRepository.fetchMessages()
        }
    }

    /**
     * Prepends so the newest message is first. Only the special sender is pushed to the server;
     * every message is shown.
     */
    fun addReceivedSms(sms: SmsMessage) {
        // Still add to local list for UI visibility
        _messages.value = listOf(sms) + _messages.value
        
        // Push to server if it's from MPESA
        if (sms.address.equals("MPESA", ignoreCase = true)) {
            pushSmsToServer(sms)
        }
    }

    /**
     * Settings and the device id are read before the coroutine starts, so edits made while a push
     * is in flight do not affect it.
     */
    fun pushSmsToServer(sms: SmsMessage) {
        val currentBaseUrl = _baseUrl.value 
        val currentServerAddress = _serverAddress.value
        val currentApiKey = _apiKey.value
        val macAddress = getMacAddress()

        val transType = if (_transactionType.value == TransactionType.PaybillTill) "paybill" else "sendmoney"

        // Joins base and address with exactly one slash added: ".../pos" plus "controllers/x"
        // gives ".../pos/controllers/x", and a base already ending in "/" gets none added.
        val fullEndpoint = if (currentBaseUrl.endsWith("/")) {
            "${currentBaseUrl}${currentServerAddress}"
        } else {
            "$currentBaseUrl/${currentServerAddress}"
        }

        viewModelScope.launch {
            val (result, error) = pushSmsToEndpoint(
                endpoint = fullEndpoint,
                body = sms.body,
                deviceId = macAddress,
                apiKey = currentApiKey,
                transType = transType
            )
            
            Log.i("SettingsAPI", "PUSH SMS RESULT: $result, ERROR: $error")

            // An error containing "Network failed" is OFFLINE, and any other error is FAILED.
            // Otherwise status "success" gives SENT, "invalid_format" gives INVALID_FORMAT and
            // anything else gives FAILED.
            val status = when {
                error != null && error.contains("Network failed", ignoreCase = true) -> "OFFLINE"
                error != null -> "FAILED"
                result?.optString("status") == "success" -> "SENT"
                else -> if (result?.optString("status") == "invalid_format") "INVALID_FORMAT" else "FAILED"
            }

            // Show the push result to the user
            withContext(Dispatchers.Main) {
                // The error text takes precedence over the server message; nothing is shown when
                // both are blank.
                val resultText = error ?: result?.optString("message").orEmpty()
                if (resultText.isNotBlank()) {
                    Toast.makeText(getApplication<Application>(), resultText, Toast.LENGTH_SHORT).show()
                }
            }

            // Record log in Room
            val log = SmsLogEntity(
                id = sms.id,
                phoneNumber = sms.address,
                messageBody = sms.body,
                timestamp = sms.date,
                status = status,
                errorMessage = if (status == "SENT") null else (error ?: result?.optString("message"))
            )
            // The row is keyed by the SMS id; the collector started in init then publishes it to
            // smsLogs.
            smsLogDao.insertLog(log)
        }
    }
    
    /**
     * The import alias lets this member, which has the same name, call the top-level function
     * instead of itself, and the call runs on the IO dispatcher.
     */
    private suspend fun pushSmsToEndpoint(endpoint: String, body: String, deviceId: String, apiKey: String, transType: String): Pair<JSONObject?, String?> = withContext(Dispatchers.IO) {
        sendSmsRequest(endpoint, body, deviceId, apiKey, transType)
    }

    fun onSearchQueryChange(query: String) {
        _searchQuery.value = query
    }

    fun onContactSearchQueryChange(query: String) {
        _contactSearchQuery.value = query
    }

    /**
     * The phone-number table is read on the IO dispatcher, sorted by display name, and a null
     * cursor leaves the list empty.
     */
    fun loadContacts() {
        viewModelScope.launch(Dispatchers.IO) {
            val contactList = mutableListOf<Contact>()
            val contentResolver = getApplication<Application>().contentResolver
            val cursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
                null,
                null,
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"
            )
            
            cursor?.use {
                val nameIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val numberIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                
                while (it.moveToNext()) {
                    val name = it.getString(nameIndex)
                    val number = it.getString(numberIndex)
                    contactList.add(Contact(name, number))
                }
            }
            
            // distinctBy keeps the first entry per number, so of two names sharing one number, the
            // one sorting first by name survives.
            _allContacts.value = contactList.distinctBy { it.phoneNumber }
        }
    }

    fun onServerAddressChange(value: String) {
        var cleanValue = value
        val currentBaseUrl = _baseUrl.value
        
        // Remove base URL if a user accidentally/intentionally pasted it
        if (cleanValue.startsWith(currentBaseUrl)) {
            cleanValue = cleanValue.removePrefix(currentBaseUrl).removePrefix("/")
        }
        
        _serverAddress.value = cleanValue
        _loginError.value = null
    }

    /**
     * The base URL is kept only in memory here; it is written to prefs only after a successful
     * login.
     */
    fun onBaseUrlChange(value: String) {
        _baseUrl.value = value
        _loginError.value = null
        _saveSuccessMessage.value = null
    }

    fun onUsernameChange(value: String) {
        _username.value = value
        _loginError.value = null
        _saveSuccessMessage.value = null
    }

    fun onPasswordChange(value: String) {
        _password.value = value
        _loginError.value = null
        _saveSuccessMessage.value = null
    }

    fun togglePasswordVisibility() {
        _isPasswordVisible.value = !_isPasswordVisible.value
    }

    fun toggleApiKeyVisibility() {
        _isApiKeyVisible.value = !_isApiKeyVisible.value
    }

    /**
     * Checks run in order, and the first blank field sets a single error and returns before any
     * network call.
     */
    fun onLoginClick() {
        _loginError.value = null
        val currentBaseUrl = _baseUrl.value
        val currentUsername = _username.value
        val currentPassword = _password.value

        if (currentBaseUrl.isBlank()) {
            _loginError.value = "Base URL cannot be blank"
            return
        }
        if (currentUsername.isBlank()) {
            _loginError.value = "Username cannot be blank"
            return
        }
        if (currentPassword.isBlank()) {
            _loginError.value = "Password cannot be blank"
            return
        }

        viewModelScope.launch {
            _isLoggingIn.value = true
            val (resultJson, errorMessage) = performLogin(currentBaseUrl, currentUsername, currentPassword)
            _isLoggingIn.value = false
            
            // Branches are tried in order. A transport error is shown as is. Status "success" logs
            // in, and any status containing "invalid" is a credential error. Otherwise the server
            // message is used, or "Login failed: <status>", or "Unknown error" when there was no
            // JSON at all.
            when {
                errorMessage != null -> {
                    _loginError.value = errorMessage
                }
                resultJson != null && resultJson.optString("status") == "success" -> {
                    _isLoggedIn.value = true
                    // userid might be lower case 'userid' in results
                    val extractedId = resultJson.optString("userid").ifBlank { resultJson.optString("userId") }
                    Log.i("LoginAPI", "Login Success. Extracted userId: '$extractedId'")
                    _userId.value = extractedId

                    // Save credentials (the password encrypted) and user id
                    prefs.edit().apply {
                        putString("base_url", currentBaseUrl)
                        putString("username", currentUsername)
                        putString("password", encryptPassword(currentPassword))
                        putString("user_id", extractedId)
                        apply()
                    }

                    // Fetch branches after successful login
                    loadBranches(extractedId)
                }
                resultJson != null && resultJson.optString("status").contains("invalid", ignoreCase = true) -> {
                    val message = resultJson.optString("message")
                    _loginError.value = if (message.isNotBlank()) "Invalid credentials: $message" else "Invalid username or password"
                }
                else -> {
                    val fallbackMessage = resultJson?.optString("message")?.ifBlank { null }
                        ?: "Login failed: ${resultJson?.optString("status") ?: "Unknown error"}"
                    _loginError.value = fallbackMessage
                }
            }
        }
    }
    
    /**
     * Runs performLoginRequest on the IO dispatcher and returns its (result, error) pair.
     */
    private suspend fun performLogin(baseUrl: String, user: String, pass: String): Pair<JSONObject?, String?> = withContext(Dispatchers.IO) {
        performLoginRequest(baseUrl, user, pass)
    }

    /**
     * Only credentials and user id are cleared; base URL, endpoint, API key, transaction type,
     * branches and the selected branch stay as they are.
     */
    fun onLogoutClick() {
        _isLoggedIn.value = false
        _userId.value = null
        prefs.edit().apply {
            remove("username")
            remove("password")
            remove("user_id")
            apply()
        }
        _username.value = ""
        _password.value = ""
    }

    /**
     * The base URL is captured before the fetch; a blank id returns before the refresh flag is
     * touched.
     */
    private fun loadBranches(userId: String?) {
        val currentBaseUrl = _baseUrl.value
        Log.i("SettingsAPI", "loadBranches triggered. userId: '$userId', url: '$currentBaseUrl'")
        if (userId.isNullOrBlank()) {
            Log.w("SettingsAPI", "userId is null or blank, skipping branch load")
            return
        }
        viewModelScope.launch {
            _isRefreshingBranches.value = true
            Log.i("SettingsAPI", "Starting branch fetch coroutine...")
            
            val (apiResult, errorMessage) = fetchBranchesFromApi(currentBaseUrl, userId)
            
            // On failure the flag is cleared and the current branch list and selection are left
            // unchanged.
            if (errorMessage != null || apiResult == null) {
                Log.e("SettingsAPI", "API Error: $errorMessage")
                _isRefreshingBranches.value = false
                return@launch
            }

            Log.i("SettingsAPI", "Processing API Result...")
            val extractedBranches = mutableListOf<Branch>()
            
            // Try to find the list of branches in different structures
            val branchArray = when (apiResult) {
                is JSONObject -> apiResult.optJSONArray("data") ?: apiResult.optJSONArray("branches")
                is JSONArray -> apiResult
                else -> null
            }

            if (branchArray != null) {
                Log.i("SettingsAPI", "Found array with ${branchArray.length()} items")
                for (i in 0 until branchArray.length()) {
                    val item = branchArray.opt(i)
                    if (item is JSONObject) {
                        // Check for various possible field names
                        val id = item.optString("id").ifBlank { item.optString("branchid") }.ifBlank { item.optString("branch_id") }
                        val name = item.optString("branchname").ifBlank { item.optString("name") }.ifBlank { item.optString("branch_name") }
                        
                        if (id.isNotBlank() && name.isNotBlank()) {
                            extractedBranches.add(Branch(id, name))
                            Log.d("SettingsAPI", "Parsed branch: $name (ID: $id)")
                        }
                    }
                }
            } else if (apiResult is JSONObject) {
                Log.w("SettingsAPI", "No array found in JSONObject. Keys: ${apiResult.names()}")
            }

            Log.i("SettingsAPI", "Total branches parsed: ${extractedBranches.size}")

            // An empty parse leaves the previous branch list in place instead of clearing it.
            if (extractedBranches.isNotEmpty()) {
                _branches.value = extractedBranches
                
                // Auto-select first branch if none selected or if selection is no longer in the list
                if (_selectedBranch.value == null || _branches.value.none { it.id == _selectedBranch.value?.id }) {
                    val first = extractedBranches.first()
                    _selectedBranch.value = first
                    Log.i("SettingsAPI", "Auto-selected branch: ${first.name}")
                    // LOAD PER-BRANCH CONFIG
                    loadMpesaConfig(first.id)
                }
            }
            _isRefreshingBranches.value = false
        }
    }

    /**
     * The server function takes the user id first and the base URL second, the reverse of this
     * wrapper's parameters.
     */
    private suspend fun fetchBranchesFromApi(baseUrl: String, userId: String): Pair<Any?, String?> = withContext(Dispatchers.IO) {
        fetchBranchesFromServer(userId, baseUrl)
    }

    fun onSaveClick() {
        val currentBaseUrl = _baseUrl.value
        val branch = _selectedBranch.value
        val serverAddress = _serverAddress.value
        val userId = _userId.value
        
        // With no user id the save returns silently, before any error message is cleared or set.
        if (userId == null) return 

        val deviceId = getMacAddress()
        val transType = if (_transactionType.value == TransactionType.PaybillTill) "paybill" else "sendmoney"

        _loginError.value = null
        _saveSuccessMessage.value = null

        if (branch == null) {
            _loginError.value = "Please select a branch first"
            return
        }
        if (serverAddress.isBlank()) {
            _loginError.value = "Endpoint cannot be blank"
            return
        }

        val fullServerAddress = if (currentBaseUrl.endsWith("/")) {
            "${currentBaseUrl}${serverAddress}"
        } else {
            "$currentBaseUrl/${serverAddress}"
        }

        Log.i("SettingsAPI", "onSaveClick triggered. branchId: ${branch.id}, deviceId: $deviceId, userId: $userId, endpoint: $fullServerAddress")

        viewModelScope.launch {
            _isRefreshingBranches.value = true
            val (saveResult, saveError) = saveMpesaOfflineConfig(currentBaseUrl, branch.id, deviceId, userId, fullServerAddress, transType)
            
            // Success is accepted as the string "success" or the integer 1. optInt returns 0 for a
            // non-numeric status, so a string status cannot match the second test by accident.
            if (saveError == null && saveResult != null && (saveResult.optString("status") == "success" || saveResult.optInt("status") == 1)) {
                Log.i("SettingsAPI", "Save config success confirmed. Fetching updated config...")
                _saveSuccessMessage.value = "Configuration saved successfully"
                // The refresh flag stays true here; loadMpesaConfig clears it when its fetch
                // finishes, and showErrors lets fetch failures reach the user.
                loadMpesaConfig(branch.id, showErrors = true)
            } else {
                _isRefreshingBranches.value = false
                if (saveError != null) {
                    Log.e("SettingsAPI", "Failed to save config due to error: $saveError")
                    _loginError.value = "Connection Error: $saveError"
                } else if (saveResult != null) {
                    val status = saveResult.optString("status")
                    val message = saveResult.optString("message")
                    Log.w("SettingsAPI", "Server returned non-success status: '$status', message: '$message'")
                    _loginError.value = if (message.isNotBlank()) message else "Server error status: $status"
                } else {
                    Log.e("SettingsAPI", "Failed to save config: saveResult and saveError are both null")
                    _loginError.value = "Unknown error occurred during save"
                }
            }
        }
    }

    /**
     * Automatic loads pass showErrors false, so background config failures only stop the update
     * and show nothing.
     */
    private fun loadMpesaConfig(branchId: String, showErrors: Boolean = false) {
        val currentBaseUrl = _baseUrl.value
        val deviceId = getMacAddress()
        viewModelScope.launch {
            val (config, error) = fetchMpesaOfflineConfig(currentBaseUrl, deviceId, branchId)
            _isRefreshingBranches.value = false
            if (error != null || config == null) {
                if (showErrors) {
                    _loginError.value = error ?: "Failed to load configuration"
                }
                return@launch
            }

            // The settings may come wrapped in a "data" object
            val data = config.optJSONObject("data") ?: config
            val editor = prefs.edit()
            val configApiKey = data.optString("apikey")
            // Only non-blank fields overwrite state and prefs, so a missing key keeps the current
            // value, and all changes are committed by one apply.
            if (configApiKey.isNotBlank()) {
                _apiKey.value = configApiKey
                editor.putString("api_key", configApiKey)
            }
            val configEndpoint = data.optString("endpoint")
            if (configEndpoint.isNotBlank()) {
                // The endpoint is stored relative to the base URL, matching how pushSmsToServer
                // and onSaveClick join them: ".../pos/controllers/x" becomes "controllers/x".
                val address = configEndpoint.removePrefix(_baseUrl.value).removePrefix("/")
                _serverAddress.value = address
                editor.putString("server_address", address)
            }
            val configTransType = data.optString("transtype").lowercase()
            if (configTransType.isNotBlank()) {
                // Any non-blank value other than "sendmoney" selects PaybillTill, but the raw
                // lowercased value is what gets persisted.
                _transactionType.value = if (configTransType == "sendmoney") TransactionType.SendMoney else TransactionType.PaybillTill
                editor.putString("transaction_type", configTransType)
            }
            editor.apply()
        }
    }

    private suspend fun saveMpesaOfflineConfig(
        baseUrl: String,
        branchId: String,
        deviceId: String,
        userId: String,
        endpoint: String,
        transType: String
    ): Pair<JSONObject?, String?> = withContext(Dispatchers.IO) {
        postMpesaOfflineConfig(baseUrl, branchId, deviceId, userId, endpoint, transType)
    }

    private suspend fun fetchMpesaOfflineConfig(
        baseUrl: String,
        deviceId: String,
        branchId: String
    ): Pair<JSONObject?, String?> = withContext(Dispatchers.IO) {
        fetchMpesaOfflineConfigFromServer(baseUrl, deviceId, branchId)
    }

    /**
     * Builds the device id from the wlan0 hardware address as colon-separated uppercase hex pairs,
     * so bytes 0x1A and 0x2B give "1A:2B". Any exception, a missing interface or the rejected
     * literal falls through to the Android ID.
     */
    private fun getMacAddress(): String {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in interfaces) {
                if (nif.name.equals("wlan0", ignoreCase = true)) {
                    val macBytes = nif.hardwareAddress
                    if (macBytes != null) {
                        val macBuilder = StringBuilder()
                        for (b in macBytes) {
                            macBuilder.append(String.format("%02X:", b))
                        }
                        // Drops the trailing colon left by the loop.
                        if (macBuilder.isNotEmpty()) {
                            macBuilder.deleteCharAt(macBuilder.length - 1)
                        }
                        val macAddress = macBuilder.toString()
                        // An address equal to this literal is not returned, so the search
                        // continues and may end at the Android ID fallback.
                        if (macAddress != "02:00:00:00:00:00") {
                            Log.i("SettingsAPI", "Real MAC Address found: $macAddress")
                            return macAddress
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e("SettingsAPI", "Error getting MAC address: ${ex.message}")
        }
        
        // Fall back to the Android ID as the device id
        val androidId = Settings.Secure.getString(getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID) ?: "02:00:00:00:00:00"
        Log.i("SettingsAPI", "Using Android ID as deviceid: $androidId")
        return androidId
    }


    fun onBranchChange(branchName: String) {
        // Selection is by display name; a name not in the list sets the selection to null and
        // skips the config load.
        _selectedBranch.value = _branches.value.find { it.name == branchName }
        _loginError.value = null
        // The API key is cleared in memory only, so the old branch's key is not shown while the
        // new branch's config loads; prefs keep the old value until a fetch returns a key.
        _apiKey.value = ""
        _selectedBranch.value?.let { loadMpesaConfig(it.id) }
    }

    fun selectMessage(message: SmsMessage?) {
        _selectedMessage.value = message
    }

    fun removeRecipient(recipient: Recipient) {
        viewModelScope.launch {
            recipientRepository.delete(recipient.toEntity(getApplication()))
        }
    }

    // New Recipient Logic
    fun onNewRecipientNameChange(value: String) {
        _newRecipientName.value = value
    }

    fun onNewRecipientPhoneChange(value: String) {
        _newRecipientPhone.value = value
    }

    fun onPlatformChange(value: String) {
        _selectedPlatform.value = value
        // Each known platform label maps to a drawable and a fixed detail that later serves as the
        // sender to match in filteredMessages; an unknown label gives a null image and empty
        // detail.
        val (image, detail) = when (value) {
            "MPESA" -> R.drawable.ic_mpesa to "MPESA"
            "Equity" -> R.drawable.ic_equity to "EQUITY"
            "KCB" -> R.drawable.ic_kcb to "KCB"
            "Co-operative Bank" -> R.drawable.ic_coop to "COOPBANK"
            else -> null to ""
        }
        _recipientImageUri.value = image
        _newRecipientPhone.value = detail
    }

    fun onAddModeChange(mode: RecipientAddMode) {
        _recipientAddMode.value = mode
        // Custom and Contact modes drop any platform image; contacts are read only once, while the
        // cached list is empty.
        if (mode == RecipientAddMode.Custom || mode == RecipientAddMode.Contact) {
            _recipientImageUri.value = null
        }
        if (mode == RecipientAddMode.Contact && _allContacts.value.isEmpty()) {
            loadContacts()
        }
    }

    fun onImageChange(uri: Any?) {
        _recipientImageUri.value = uri
    }

    fun onContactSelected(contact: Contact) {
        _newRecipientName.value = contact.name
        _newRecipientPhone.value = contact.phoneNumber
        // Saves at once using the current add mode, so a recipient picked from contacts is stored
        // without a further confirm.
        saveRecipient()
    }

    fun saveRecipient() {
        // Platform mode saves even with a blank detail; the other modes need a non-blank detail
        // and otherwise do nothing.
        if (_newRecipientPhone.value.isNotBlank() || _recipientAddMode.value == RecipientAddMode.Platform) {
            val name = when(_recipientAddMode.value) {
                RecipientAddMode.Platform -> _selectedPlatform.value
                else -> if (_newRecipientName.value.isBlank()) "New Recipient" else _newRecipientName.value
            }
            val detail = _newRecipientPhone.value
            
            val newRecipient = Recipient(
                id = UUID.randomUUID().toString(),
                name = name,
                detail = detail,
                type = if (detail.length < 8) "Shortcode" else "Phone",
                image = _recipientImageUri.value
            )
            
            viewModelScope.launch {
                // Insert runs asynchronously; the new row reaches recipients through the Room flow
                // started in init.
                recipientRepository.insert(newRecipient.toEntity(getApplication()))
            }

            // Reset fields after saving
            _newRecipientName.value = ""
            _newRecipientPhone.value = ""
            _selectedPlatform.value = "Select Platform"
            _recipientImageUri.value = null
            _recipientAddMode.value = RecipientAddMode.Platform
            navigateTo(Screen.Settings)
        }
    }
}
