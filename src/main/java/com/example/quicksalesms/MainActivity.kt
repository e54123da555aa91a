/*
 * Hosts the app's single activity and its Compose root. onCreate sets the content and registers a
 * receiver for SMS broadcasts, built with the view model's addReceivedSms as its callback. It then
 * checks three runtime permissions. The inbox loads at once if READ_SMS is already held, or later
 * from the permission callback once it is granted. MainContent reads the view model's values to
 * pick both the visible screen and the highlighted tab, and it routes every screen callback back
 * into a MainViewModel method. The receiver registered in onCreate is unregistered in onDestroy,
 * so the two must keep referring to the same instance.
 */
package com.example.quicksalesms

import android.Manifest
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Telephony
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.quicksalesms.receiver.SmsReceiver
import com.example.quicksalesms.ui.AddRecipientScreen
import com.example.quicksalesms.ui.InboxScreen
import com.example.quicksalesms.ui.RecipientsScreen
import com.example.quicksalesms.ui.ServerSettingsScreen
import com.example.quicksalesms.ui.SmsLogsScreen
import com.example.quicksalesms.viewmodel.MainViewModel
import com.example.quicksalesms.viewmodel.Screen

/**
 * The start: shows the app, asks for the SMS and contacts permissions, loads the inbox once reading
 * SMS is allowed, and hands incoming SMS to the view model while it lives.
 */
class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate ties the view model to this activity, so it outlives configuration
     * changes. The lazy receiver below binds its callback to this same instance.
     */
    private val viewModel: MainViewModel by viewModels()
    /**
     * Being lazy, the receiver is first created when onCreate registers it, and onDestroy then
     * reuses that same object. A fresh SmsReceiver at unregister time would not match the
     * registered one.
     */
    private val smsReceiver by lazy { SmsReceiver(viewModel::addReceivedSms) }

    /**
     * This is a field initializer because registerForActivityResult must be called before the
     * activity starts. The result map holds only the permissions that were requested. If READ_SMS
     * was already granted, it is absent, the lookup gives null, and null == true is false, so
     * onCreate's load is not repeated.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[Manifest.permission.READ_SMS] == true) viewModel.loadMessages()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is set before the receiver is registered and before any permission prompt. Any
        // message loaded or received afterwards lands in state the UI already observes.
        setContent { MainContent(viewModel) }
        // RECEIVER_EXPORTED lets broadcasts sent from outside the app, such as the system's
        // SMS-received action, reach this receiver. Registration happens once per activity
        // instance and is undone in onDestroy.
        ContextCompat.registerReceiver(this, smsReceiver, IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), ContextCompat.RECEIVER_EXPORTED)

        // Holds only the permissions not yet granted. For example, if only READ_CONTACTS is
        // denied, missing is [READ_CONTACTS]: messages load immediately and the prompt asks for
        // contacts alone.
        val missing = listOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // This branch and the launcher callback exclude each other for READ_SMS. This one runs
        // when READ_SMS is already held, and the callback only when READ_SMS was part of the
        // request. The inbox is therefore loaded at most once per onCreate.
        if (Manifest.permission.READ_SMS !in missing) viewModel.loadMessages()
        // The prompt is skipped entirely when every permission is held. Denied permissions are
        // asked for again on each onCreate.
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
    }

    override fun onDestroy() {
        // This is the same lazily created instance that was registered in onCreate. It is
        // unregistered before super.onDestroy() so the receiver stops calling into the view model
        // first.
        unregisterReceiver(smsReceiver)
        super.onDestroy()
    }
}

/**
 * Builds the whole UI from MainViewModel state: a bottom bar with three tabs plus a body chosen by
 * the current screen. Each callback forwards to a view model method, and nothing is stored here.
 * The screens reached from inside other screens (Logs, AddRecipient) have no tab.
 */
@Composable
fun MainContent(viewModel: MainViewModel) {
    // Both the tab highlight and the body below come from this one value, so they cannot disagree
    // about which screen is active.
    val currentScreen = viewModel.currentScreen.value

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            NavigationBar(
                containerColor = Color(0xFF1A1C1E),
                tonalElevation = 8.dp
            ) {
                // Only Inbox, Servers and Settings have tabs. While Logs or AddRecipient is shown,
                // none of the three items is selected.
                NavigationBarItem(
                    selected = currentScreen == Screen.Inbox,
                    onClick = { viewModel.navigateTo(Screen.Inbox) },
                    icon = { Icon(Icons.Default.Sms, contentDescription = "Inbox") },
                    label = { Text("Inbox") },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = Color.White,
                        selectedTextColor = Color.White,
                        indicatorColor = Color(0xFF0D47A1),
                        unselectedIconColor = Color.White.copy(alpha = 0.5f),
                        unselectedTextColor = Color.White.copy(alpha = 0.5f)
                    )
                )
                NavigationBarItem(
                    selected = currentScreen == Screen.Servers,
                    onClick = { viewModel.navigateTo(Screen.Servers) },
                    icon = { Icon(Icons.Default.Cloud, contentDescription = "Servers") },
                    label = { Text("Servers") },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = Color.White,
                        selectedTextColor = Color.White,
                        indicatorColor = Color(0xFF0D47A1),
                        unselectedIconColor = Color.White.copy(alpha = 0.5f),
                        unselectedTextColor = Color.White.copy(alpha = 0.5f)
                    )
                )
                NavigationBarItem(
                    selected = currentScreen == Screen.Settings,
                    onClick = { viewModel.navigateTo(Screen.Settings) },
                    icon = { Icon(Icons.Default.Settings, contentDescription = "Settings") },
                    label = { Text("Settings") },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = Color.White,
                        selectedTextColor = Color.White,
                        indicatorColor = Color(0xFF0D47A1),
                        unselectedIconColor = Color.White.copy(alpha = 0.5f),
                        unselectedTextColor = Color.White.copy(alpha = 0.5f)
                    )
                )
            }
        }
    ) { innerPadding ->
        Surface(modifier = Modifier.padding(innerPadding)) {
            // Maps each Screen to its composable. The back callbacks return to Inbox, except
            // AddRecipient, whose back returns to Settings because that is where it is opened
            // from.
            when (currentScreen) {
                // filteredMessages is read directly rather than through .value. onCloseDetails
                // reuses selectMessage with null to clear the selection.
                Screen.Inbox -> InboxScreen(
                    messages = viewModel.filteredMessages,
                    recipients = viewModel.recipients.value,
                    smsLogs = viewModel.smsLogs.value,
                    searchQuery = viewModel.searchQuery.value,
                    onSearchQueryChange = { viewModel.onSearchQueryChange(it) },
                    selectedMessage = viewModel.selectedMessage.value,
                    onSelectMessage = { viewModel.selectMessage(it) },
                    onCloseDetails = { viewModel.selectMessage(null) },
                    onNavigateToLogs = { viewModel.navigateTo(Screen.Logs) },
                    onPushSms = { message -> viewModel.pushSmsToServer(message) }
                )
                // Branch selection is passed down as names only, so onBranchChange receives a
                // name and the view model has to resolve it back to a branch. When nothing is
                // selected the label falls back to "Select Branch".
                Screen.Servers -> ServerSettingsScreen(
                    serverAddress = viewModel.serverAddress.value,
                    onServerAddressChange = { viewModel.onServerAddressChange(it) },
                    baseUrl = viewModel.baseUrl.value,
                    onBaseUrlChange = { viewModel.onBaseUrlChange(it) },
                    username = viewModel.username.value,
                    onUsernameChange = { viewModel.onUsernameChange(it) },
                    password = viewModel.password.value,
                    onPasswordChange = { viewModel.onPasswordChange(it) },
                    isPasswordVisible = viewModel.isPasswordVisible.value,
                    onTogglePasswordVisibility = { viewModel.togglePasswordVisibility() },
                    apiKey = viewModel.apiKey.value,
                    isApiKeyVisible = viewModel.isApiKeyVisible.value,
                    onToggleApiKeyVisibility = { viewModel.toggleApiKeyVisibility() },
                    isLoggedIn = viewModel.isLoggedIn.value,
                    onLoginClick = { viewModel.onLoginClick() },
                    branches = viewModel.branches.value.map { it.name },
                    selectedBranch = viewModel.selectedBranch.value?.name ?: "Select Branch",
                    onBranchChange = { viewModel.onBranchChange(it) },
                    onBackClick = { viewModel.navigateTo(Screen.Inbox) },
                    onSaveClick = { viewModel.onSaveClick() },
                    loginError = viewModel.loginError.value,
                    isLoggingIn = viewModel.isLoggingIn.value,
                    onLogoutClick = { viewModel.onLogoutClick() },
                    isRefreshingBranches = viewModel.isRefreshingBranches.value,
                    onRefreshBranches = { viewModel.refreshBranches() },
                    transactionType = viewModel.transactionType.value,
                    onTransactionTypeChange = { viewModel.onTransactionTypeChange(it) },
                    saveSuccessMessage = viewModel.saveSuccessMessage.value
                )
                // This screen is only reachable through the Inbox's onNavigateToLogs callback. It
                // shows the same smsLogs value that the Inbox receives.
                Screen.Logs -> SmsLogsScreen(
                    smsLogs = viewModel.smsLogs.value,
                    onBackClick = { viewModel.navigateTo(Screen.Inbox) }
                )
                // The Settings tab shows the recipient list. Its add action switches to
                // AddRecipient instead of adding anything here.
                Screen.Settings -> RecipientsScreen(
                    recipients = viewModel.recipients.value,
                    onBackClick = { viewModel.navigateTo(Screen.Inbox) },
                    onDeleteRecipient = { viewModel.removeRecipient(it) },
                    onAddClick = { viewModel.navigateTo(Screen.AddRecipient) }
                )
                // Every field shown here comes from view model state, and every edit goes back
                // through a view model handler. onAddClick hands the entered data to
                // saveRecipient, while onBackClick returns to the Settings list.
                Screen.AddRecipient -> AddRecipientScreen(
                    name = viewModel.newRecipientName.value,
                    onNameChange = { viewModel.onNewRecipientNameChange(it) },
                    phone = viewModel.newRecipientPhone.value,
                    onPhoneChange = { viewModel.onNewRecipientPhoneChange(it) },
                    selectedPlatform = viewModel.selectedPlatform.value,
                    onPlatformChange = { viewModel.onPlatformChange(it) },
                    addMode = viewModel.recipientAddMode.value,
                    onAddModeChange = { viewModel.onAddModeChange(it) },
                    imageUri = viewModel.recipientImageUri.value,
                    onImageClick = {},
                    contactSearchQuery = viewModel.contactSearchQuery.value,
                    onContactSearchQueryChange = { viewModel.onContactSearchQueryChange(it) },
                    filteredContacts = viewModel.filteredContacts,
                    onContactSelected = { contact -> viewModel.onContactSelected(contact) },
                    onBackClick = { viewModel.navigateTo(Screen.Settings) },
                    onAddClick = { viewModel.saveRecipient() }
                )
            }
        }
    }
}
