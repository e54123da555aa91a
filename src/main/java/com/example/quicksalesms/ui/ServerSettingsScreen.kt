/*
 * Renders a settings screen that shows a login form while the caller reports the user as logged
 * out, and connection settings once logged in. Every value is hoisted: the screen reads strings
 * and flags from its caller and reports each edit or click through a callback, keeping only the
 * branch dropdown's open flag and three focus requesters as its own state. When a login error
 * arrives, an effect matches the error text against field labels and moves focus to that field.
 * AlertBox draws the feedback messages and SettingsInputField draws the text inputs, with colours
 * picked for the light or dark system theme.
 */
package com.example.quicksalesms.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.quicksalesms.viewmodel.TransactionType

/**
 * Draws the whole screen from its parameters and never stores their values itself, so a field
 * changes only after the caller feeds the new value back in through the matching parameter. Which
 * block appears depends on isLoggedIn. When false, the screen shows the Base URL, Username and
 * Password fields and a login button. When true, it shows branch selection, the endpoint, the
 * transaction type, the read-only API key and a bottom save button. The defaulted parameters let a
 * caller leave out the error, progress, logout, refresh, transaction-type and success-message
 * wiring.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerSettingsScreen(
    serverAddress: String,
    onServerAddressChange: (String) -> Unit,
    baseUrl: String,
    onBaseUrlChange: (String) -> Unit,
    username: String,
    onUsernameChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    isPasswordVisible: Boolean,
    onTogglePasswordVisibility: () -> Unit,
    apiKey: String,
    isApiKeyVisible: Boolean,
    onToggleApiKeyVisibility: () -> Unit,
    isLoggedIn: Boolean,
    onLoginClick: () -> Unit,
    branches: List<String>,
    selectedBranch: String,
    onBranchChange: (String) -> Unit,
    onBackClick: () -> Unit,
    onSaveClick: () -> Unit,
    loginError: String? = null,
    isLoggingIn: Boolean = false,
    onLogoutClick: () -> Unit = {},
    isRefreshingBranches: Boolean = false,
    onRefreshBranches: () -> Unit = {},
    transactionType: TransactionType? = TransactionType.PaybillTill,
    onTransactionTypeChange: (TransactionType) -> Unit = {},
    saveSuccessMessage: String? = null
) {
    // Holds whether the branch dropdown is open. It lives in remember, so it survives
    // recomposition but goes back to false if the composable leaves the composition. Tapping the
    // anchor flips it, and picking an item or dismissing the menu clears it.
    var branchExpanded by remember { mutableStateOf(false) }
    
    // These requesters are remembered so that the same instances stay attached to the three login
    // fields across recompositions. They are attached only while the login form is composed, which
    // happens when isLoggedIn is false.
    val focusRequesterUrl = remember { FocusRequester() }
    // Attached to the Username field's modifier further down.
    val focusRequesterUser = remember { FocusRequester() }
    // Attached to the Password field's modifier further down.
    val focusRequesterPass = remember { FocusRequester() }

    // Move focus to the field named in the login error
    LaunchedEffect(loginError) {
        // The effect is keyed on the error string, so it runs again only when the message changes.
        // The same error arriving twice in a row does not move focus again. A null error does
        // nothing.
        if (loginError != null) {
             // The checks run in order and the first match wins, ignoring case. For example, "Base
             // URL and Username required" focuses the URL field, "invalid username" focuses the
             // user field, and "Wrong PASSWORD" focuses the password field. A message naming none
             // of the three leaves focus where it is.
             if (loginError.contains("Base URL", ignoreCase = true)) {
                 focusRequesterUrl.requestFocus()
             } else if (loginError.contains("Username", ignoreCase = true)) {
                 // This branch is reached only when the error text does not mention the Base URL.
                 focusRequesterUser.requestFocus()
             } else if (loginError.contains("Password", ignoreCase = true)) {
                 // This branch is reached only when the error text mentions neither the Base URL
                 // nor the Username.
                 focusRequesterPass.requestFocus()
             }
        }
    }

    // The top bar is always present. The bottom bar's save button exists only after login, so the
    // login form has no save action.
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsServerSettingsScreen.titleText,
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        // The back arrow is tinted white so that it stands out against the fixed
                        // dark top bar colour, which does not change with the theme.
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "Back",
                            tint = Color.White
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF1A1C1E)
                ),
                windowInsets = WindowInsets(0.dp, 0.dp, 0.dp, 0.dp)
            )
        },
        bottomBar = {
            if (isLoggedIn) {
                // The save button is disabled while branches are refreshing, and the same flag
                // swaps its icon for a spinner and its label for "SAVING...". The save state is
                // therefore shown through isRefreshingBranches rather than through a flag of its
                // own.
                Button(
                    onClick = onSaveClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .height(56.dp),
                    enabled = !isRefreshingBranches,
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF0D47A1),
                        contentColor = if (isSystemInDarkTheme()) Color(0xFFF5F5F5) else Color.White
                    )
                ) {
                    // The spinner is sized to 20 dp so it takes the icon's place without changing
                    // the button's height.
                    if (isRefreshingBranches) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Icon(Icons.Default.Save, contentDescription = null)
                    }
                    // Keeps an 8 dp gap between the icon or spinner and the label.
                    Spacer(modifier = Modifier.width(8.dp))
                    // The label text follows the same isRefreshingBranches flag as the enabled
                    // state and the spinner above it.
                    Text(
                        text = if (isRefreshingBranches) "SAVING..." else "SAVE & CONNECT", 
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(if (isSystemInDarkTheme()) Color(0xFF121212) else Color(0xFFF8F9FB))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Connection status banner
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = if (isSystemInDarkTheme()) {
                            // In the dark theme, the banner fill is a dark green when logged in
                            // and a dark red when logged out.
                            if (isLoggedIn) Color(0xFF1B2E1C) else Color(0xFF370000)
                        } else {
                            // In the light theme, the banner fill is a pale green when logged in
                            // and a pale red when logged out.
                            if (isLoggedIn) Color(0xFFE8F5E9) else Color(0xFFFFEBEE)
                        },
                        shape = RoundedCornerShape(4.dp)
                    )
                    .border(
                        width = 1.dp,
                        color = if (isSystemInDarkTheme()) {
                            // The border uses a stronger shade from the same green or red family
                            // as the fill for each theme.
                            if (isLoggedIn) Color(0xFF2E4D2F) else Color(0xFF610000)
                        } else {
                            // These light-theme border shades pair with the pale fills chosen
                            // above.
                            if (isLoggedIn) Color(0xFFA5D6A7) else Color(0xFFFFCDD2)
                        },
                        shape = RoundedCornerShape(4.dp)
                    )
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon shows a check mark when logged in and an error mark when logged out,
                // tinted with the same status colour as the title text.
                Icon(
                    imageVector = if (isLoggedIn) Icons.Default.CheckCircle else Icons.Default.Error,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (isSystemInDarkTheme()) {
                        // In the dark theme, the tint is a light green or light red so it stays
                        // readable on the dark fill.
                        if (isLoggedIn) Color(0xFF81C784) else Color(0xFFFF8A80)
                    } else {
                        // In the light theme, the tint is a deep green or deep red.
                        if (isLoggedIn) Color(0xFF2E7D32) else Color(0xFFC62828)
                    }
                )
                // Keeps a 16 dp gap between the status icon and the text column.
                Spacer(modifier = Modifier.width(16.dp))
                // Weight 1f makes the text column take all the width that is left. This pushes the
                // logout button to the row's right edge and lets long URLs use the remaining
                // space.
                Column(modifier = Modifier.weight(1f)) {
                    // The title reads "Connected to Service" or "Offline", chosen only by
                    // isLoggedIn.
                    Text(
                        text = if (isLoggedIn) "Connected to Service" else "Offline",
                        color = if (isSystemInDarkTheme()) {
                            if (isLoggedIn) Color(0xFF81C784) else Color(0xFFFF8A80)
                        } else {
                            if (isLoggedIn) Color(0xFF2E7D32) else Color(0xFFC62828)
                        },
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp
                    )
                    // The subtitle shows either the connected base URL or a prompt to log in.
                    if (isLoggedIn) {
                        // Shows the caller's baseUrl string, which is the same value the login
                        // form edits.
                        Text(
                            text = baseUrl,
                            color = (if (isSystemInDarkTheme()) {
                                // The subtitle reuses the status colour at 70% alpha. Inside this
                                // branch isLoggedIn is true, so the green shade is always picked
                                // here.
                                if (isLoggedIn) Color(0xFF81C784) else Color(0xFFFF8A80)
                            } else {
                                if (isLoggedIn) Color(0xFF2E7D32) else Color(0xFFC62828)
                            }).copy(alpha = 0.7f),
                            fontSize = 14.sp
                        )
                    } else {
                        // Shown only while logged out.
                        Text(
                            text = "Please login to access settings",
                            color = (if (isSystemInDarkTheme()) {
                                // Inside this else branch isLoggedIn is false, so the expression
                                // always picks the red shade, dimmed to 70% alpha.
                                if (isLoggedIn) Color(0xFF81C784) else Color(0xFFFF8A80)
                            } else {
                                if (isLoggedIn) Color(0xFF2E7D32) else Color(0xFFC62828)
                            }).copy(alpha = 0.7f),
                            fontSize = 14.sp
                        )
                    }
                }
                // Logout appears only when logged in, and it only calls the caller's
                // onLogoutClick, which defaults to doing nothing.
                if (isLoggedIn) {
                    // Pressing this button calls the caller's onLogoutClick.
                    IconButton(onClick = onLogoutClick) {
                        // The icon is tinted with the green status colour, matching the logged-in
                        // banner.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.Logout,
                            contentDescription = "Logout",
                            tint = if (isSystemInDarkTheme()) Color(0xFF81C784) else Color(0xFF2E7D32)
                        )
                    }
                }
            }

            // Separates the status banner from the details card.
            Spacer(modifier = Modifier.height(24.dp))

            // Connection Details Card
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(4.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (isSystemInDarkTheme()) Color(0xFF1E1E1E) else Color.White
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                // All of the card's content, including the header, feedback messages and fields,
                // stacks inside this padded column.
                Column(modifier = Modifier.padding(16.dp)) {
                    // SpaceBetween pins the title to the left edge and the refresh button, when
                    // shown, to the right edge.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The heading colour follows the system theme: light blue in the dark
                        // theme and deep blue in the light theme.
                        Text(
                            text = "Connection Details",
                            color = if (isSystemInDarkTheme()) Color(0xFF90CAF9) else Color(0xFF0D47A1),
                            fontWeight = FontWeight.Bold,
                            fontSize = 18.sp
                        )
                        // Refreshing branches is offered only after login.
                        if (isLoggedIn) {
                            // The button is disabled while a refresh runs, so repeated taps cannot
                            // start overlapping refreshes.
                            IconButton(
                                onClick = onRefreshBranches,
                                enabled = !isRefreshingBranches
                            ) {
                                // While a refresh runs, a spinner replaces the refresh icon inside
                                // the same button.
                                if (isRefreshingBranches) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(18.dp),
                                        color = if (isSystemInDarkTheme()) Color(0xFF90CAF9) else Color(0xFF0D47A1),
                                        strokeWidth = 2.dp
                                    )
                                } else {
                                    // This icon is shown whenever no refresh is in progress.
                                    Icon(
                                        imageVector = Icons.Default.Refresh,
                                        contentDescription = "Refresh Branches",
                                        tint = if (isSystemInDarkTheme()) Color(0xFF90CAF9) else Color(0xFF0D47A1)
                                    )
                                }
                            }
                        }
                    }
                    
                    // Separates the header row from the messages and fields below it.
                    Spacer(modifier = Modifier.height(24.dp))
                    
                    // Feedback Messages
                    if (loginError != null) {
                        // Shown whenever loginError is non-null, whether or not the user is logged
                        // in, so the caller has to clear it to hide the box.
                        AlertBox(
                            message = loginError,
                            containerColor = if (isSystemInDarkTheme()) Color(0xFF370000) else Color(0xFFFFEBEE),
                            contentColor = if (isSystemInDarkTheme()) Color(0xFFFF8A80) else Color(0xFFC62828),
                            icon = { Icon(Icons.Default.Error, null, modifier = Modifier.size(20.dp), tint = if (isSystemInDarkTheme()) Color(0xFFFF8A80) else Color(0xFFC62828)) }
                        )
                        // Adds a gap below the error box only when the box is present.
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                    
                    // The success message is independent of the error, so both boxes can appear at
                    // once, with the error above.
                    if (saveSuccessMessage != null) {
                        // Uses the green status palette that matches the logged-in banner.
                        AlertBox(
                            message = saveSuccessMessage,
                            containerColor = if (isSystemInDarkTheme()) Color(0xFF1B2E1C) else Color(0xFFE8F5E9),
                            contentColor = if (isSystemInDarkTheme()) Color(0xFF81C784) else Color(0xFF2E7D32),
                            icon = { Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(20.dp), tint = if (isSystemInDarkTheme()) Color(0xFF81C784) else Color(0xFF2E7D32)) }
                        )
                        // Adds a gap below the success box only when the box is present.
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                    
                    // This is the switch between the login form and the post-login settings.
                    // Exactly one of the two is composed.
                    if (!isLoggedIn) {
                        // A blue progress box appears above the form while login is in progress.
                        if (isLoggingIn) {
                            // The box's icon slot holds a spinner instead of a static icon.
                            AlertBox(
                                message = "Processing login...",
                                containerColor = if (isSystemInDarkTheme()) Color(0xFF002244) else Color(0xFFE3F2FD),
                                contentColor = if (isSystemInDarkTheme()) Color(0xFF90CAF9) else Color(0xFF1976D2),
                                icon = { CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = if (isSystemInDarkTheme()) Color(0xFF90CAF9) else Color(0xFF1976D2)) }
                            )
                            // Adds a gap below the progress box only while login is running.
                            Spacer(modifier = Modifier.height(16.dp))
                        }
                        
                        // This field edits the same baseUrl that the banner shows after login.
                        // Each field is disabled while logging in, so the values cannot change
                        // mid-request.
                        SettingsInputField(
                            label = "Base URL",
                            value = baseUrl,
                            onValueChange = onBaseUrlChange,
                            modifier = Modifier.focusRequester(focusRequesterUrl),
                            enabled = !isLoggingIn
                        )
                        // Adds 24 dp between the Base URL and Username fields.
                        Spacer(modifier = Modifier.height(24.dp))
                        // Carries focusRequesterUser, so an error that mentions "Username" focuses
                        // this field.
                        SettingsInputField(
                            label = "Username",
                            value = username,
                            onValueChange = onUsernameChange,
                            modifier = Modifier.focusRequester(focusRequesterUser),
                            enabled = !isLoggingIn
                        )
                        // Adds 24 dp between the Username and Password fields.
                        Spacer(modifier = Modifier.height(24.dp))
                        // Masking and the eye toggle come from isPassword. Whether the text is
                        // shown is decided by the caller's isPasswordVisible flag.
                        SettingsInputField(
                            label = "Password",
                            value = password,
                            onValueChange = onPasswordChange,
                            isPassword = true,
                            isPasswordVisible = isPasswordVisible,
                            onTogglePasswordVisibility = onTogglePasswordVisibility,
                            modifier = Modifier.focusRequester(focusRequesterPass),
                            enabled = !isLoggingIn
                        )
                        // Leaves a larger 32 dp gap before the login button.
                        Spacer(modifier = Modifier.height(32.dp))
                        // The button calls onLoginClick and is disabled while logging in, so a
                        // second login cannot start before the first one ends.
                        Button(
                            onClick = onLoginClick,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp),
                            enabled = !isLoggingIn,
                            shape = RoundedCornerShape(4.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF0D47A1),
                                contentColor = Color.LightGray
                            )
                        ) {
                            // The spinner takes the place of the login icon while the request is
                            // in progress.
                            if (isLoggingIn) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = Color.LightGray,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                // The login icon is shown whenever no login is in progress.
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.Login,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                            // Keeps an 8 dp gap between the icon or spinner and the label.
                            Spacer(modifier = Modifier.width(8.dp))
                            // The label switches to "LOGGING IN..." under the same flag that
                            // disables the button.
                            Text(
                                text = if (isLoggingIn) "LOGGING IN..." else "LOGIN",
                                fontWeight = FontWeight.Bold
                            )
                        }
                    } else {
                        // Branch Selection
                        ExposedDropdownMenuBox(
                            expanded = branchExpanded,
                            onExpandedChange = { branchExpanded = !branchExpanded },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // The field is read-only and its onValueChange does nothing, so the
                            // text changes only through onBranchChange. menuAnchor ties the menu's
                            // position and width to this field. The field shows selectedBranch as
                            // given, even if that value is not in branches.
                            OutlinedTextField(
                                value = selectedBranch,
                                onValueChange = {},
                                modifier = Modifier.fillMaxWidth().menuAnchor(),
                                readOnly = true,
                                label = { Text("Selected Business") },
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = branchExpanded) },
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = if (isSystemInDarkTheme()) Color(0xFF90CAF9) else Color(0xFF0D47A1),
                                    unfocusedBorderColor = if (isSystemInDarkTheme()) Color(0xFF3E4146) else Color(0xFFCFD8DC),
                                    focusedLabelColor = if (isSystemInDarkTheme()) Color(0xFF90CAF9) else Color(0xFF0D47A1),
                                    unfocusedLabelColor = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.6f) else Color(0xFF78909C),
                                    focusedContainerColor = if (isSystemInDarkTheme()) Color(0xFF2C2E33) else Color.Transparent,
                                    unfocusedContainerColor = if (isSystemInDarkTheme()) Color(0xFF2C2E33) else Color.Transparent,
                                    focusedTextColor = if (isSystemInDarkTheme()) Color.White else Color.Black,
                                    unfocusedTextColor = if (isSystemInDarkTheme()) Color.White else Color.Black
                                ),
                                shape = RoundedCornerShape(4.dp)
                            )
                            // Dismissing the menu, for example by tapping outside it, closes it
                            // without changing the selection.
                            ExposedDropdownMenu(
                                expanded = branchExpanded,
                                onDismissRequest = { branchExpanded = false },
                                modifier = Modifier.background(if (isSystemInDarkTheme()) Color(0xFF2C2E33) else Color.White)
                            ) {
                                // Each item reports its own string to onBranchChange and then
                                // closes the menu. An empty branches list opens an empty menu.
                                branches.forEach { branch ->
                                    DropdownMenuItem(
                                        text = { Text(branch, color = if (isSystemInDarkTheme()) Color.White else Color.Black) },
                                        onClick = {
                                            onBranchChange(branch)
                                            branchExpanded = false
                                        },
                                        contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding
                                    )
                                }
                            }
                        }
                        // Separates the branch selector from the endpoint field.
                        Spacer(modifier = Modifier.height(24.dp))
                        // Unlike the login fields, this field has no enabled flag and is not tied
                        // to a focus requester.
                        SettingsInputField(
                            label = "Endpoint",
                            value = serverAddress,
                            onValueChange = onServerAddressChange
                        )
                        // Separates the endpoint field from the transaction-type section.
                        Spacer(modifier = Modifier.height(24.dp))
                        
                        // This plain text acts as the label for the segmented buttons, since the
                        // buttons have no label of their own.
                        Text(
                            text = "Transaction Type",
                            color = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.6f) else Color(0xFF78909C),
                            fontSize = 15.sp,
                            modifier = Modifier.padding(bottom = 8.dp)
                        )
                        
                        // Each button's selected state comes from comparing transactionType to one
                        // option. A null transactionType leaves both buttons unselected until one
                        // is tapped.
                        SingleChoiceSegmentedButtonRow(
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // The index 0 of count 2 shape rounds only the outer left corners, so
                            // the two buttons join into a single bar.
                            SegmentedButton(
                                selected = transactionType == TransactionType.PaybillTill,
                                onClick = { onTransactionTypeChange(TransactionType.PaybillTill) },
                                shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                                colors = SegmentedButtonDefaults.colors(
                                    activeContainerColor = if (isSystemInDarkTheme()) Color(0xFF0D47A1) else Color(0xFFE3F2FD),
                                    activeContentColor = if (isSystemInDarkTheme()) Color.White else Color(0xFF0D47A1),
                                    inactiveContainerColor = Color.Transparent,
                                    inactiveContentColor = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.6f) else Color(0xFF78909C)
                                ),
                                label = { Text("Paybill / Till") }
                            )
                            // The index 1 of count 2 shape rounds the outer right corners. Tapping
                            // reports SendMoney, and the highlight moves only once the caller
                            // passes the new type back in.
                            SegmentedButton(
                                selected = transactionType == TransactionType.SendMoney,
                                onClick = { onTransactionTypeChange(TransactionType.SendMoney) },
                                shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                                colors = SegmentedButtonDefaults.colors(
                                    activeContainerColor = if (isSystemInDarkTheme()) Color(0xFF0D47A1) else Color(0xFFE3F2FD),
                                    activeContentColor = if (isSystemInDarkTheme()) Color.White else Color(0xFF0D47A1),
                                    inactiveContainerColor = Color.Transparent,
                                    inactiveContentColor = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.6f) else Color(0xFF78909C)
                                ),
                                label = { Text("Send Money") }
                            )
                        }
                        
                        // Separates the transaction-type buttons from the API key field.
                        Spacer(modifier = Modifier.height(24.dp))
                        // The API key is shown but cannot be edited: readOnly is set and
                        // onValueChange does nothing. The eye toggle still works, because
                        // isPassword supplies the trailing icon and the mask depends only on
                        // isApiKeyVisible.
                        SettingsInputField(
                            label = "API Key",
                            value = apiKey,
                            onValueChange = {},
                            isPassword = true,
                            isPasswordVisible = isApiKeyVisible,
                            onTogglePasswordVisibility = onToggleApiKeyVisibility,
                            readOnly = true
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a full-width rounded message strip with a caller-supplied icon. The screen uses it for
 * error, success and in-progress states by passing different colours and icon content.
 */
@Composable
fun AlertBox(
    message: String,
    containerColor: Color,
    contentColor: Color,
    icon: @Composable () -> Unit
) {
    // The border reuses the content colour at 30% alpha, so each box's outline is a faint version
    // of its text colour.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = containerColor, shape = RoundedCornerShape(4.dp))
            .border(1.dp, contentColor.copy(alpha = 0.3f), RoundedCornerShape(4.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is a composable slot, so callers can pass either a static Icon or a
        // CircularProgressIndicator.
        icon()
        // Keeps a 12 dp gap between the icon and the message text.
        Spacer(modifier = Modifier.width(12.dp))
        // The message is drawn in the content colour at medium weight.
        Text(
            text = message,
            color = contentColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Wraps OutlinedTextField with the screen's shared styling. The field is single-line and always
 * fills the width, and the placeholder is built from the label, so "Username" shows "Enter
 * Username".
 */
@Composable
fun SettingsInputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    isPassword: Boolean = false,
    isPasswordVisible: Boolean = false,
    onTogglePasswordVisibility: (() -> Unit)? = null,
    readOnly: Boolean = false,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // fillMaxWidth is added after the caller's modifier, so a focusRequester passed in stays
    // attached while the field is still widened.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label, fontSize = 15.sp) },
        placeholder = { Text("Enter $label") },
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        readOnly = readOnly,
        enabled = enabled,
        visualTransformation = if (isPassword && !isPasswordVisible) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (isPassword) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
        trailingIcon = if (isPassword) {
            {
                // Without a toggle callback the icon still appears but tapping it does nothing.
                // The eye-off icon shows while the text is visible, and the eye icon shows while
                // it is masked.
                IconButton(onClick = onTogglePasswordVisibility ?: {}) {
                    // The icon has no content description. It is tinted with the same muted colour
                    // as the unfocused label for each theme.
                    Icon(
                        imageVector = if (isPasswordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = null,
                        tint = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.6f) else Color(0xFF78909C)
                    )
                }
            }
        } else null,
        shape = RoundedCornerShape(4.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = if (isSystemInDarkTheme()) Color(0xFF90CAF9) else Color(0xFF0D47A1),
            unfocusedBorderColor = if (isSystemInDarkTheme()) Color(0xFF3E4146) else Color(0xFFCFD8DC),
            focusedLabelColor = if (isSystemInDarkTheme()) Color(0xFF90CAF9) else Color(0xFF0D47A1),
            unfocusedLabelColor = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.6f) else Color(0xFF78909C),
            focusedContainerColor = if (isSystemInDarkTheme()) Color(0xFF2C2E33) else Color.Transparent,
            unfocusedContainerColor = if (isSystemInDarkTheme()) Color(0xFF2C2E33) else Color.Transparent,
            focusedTextColor = if (isSystemInDarkTheme()) Color.White else Color.Black,
            unfocusedTextColor = if (isSystemInDarkTheme()) Color.White else Color.Black
        )
    )
}
