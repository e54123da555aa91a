/*
 * Renders a form for adding a recipient in one of three modes, chosen by segmented buttons: a
 * platform picked from a fixed dropdown plus a shortcode, a search over contacts, or a typed
 * account number with an optional name. Every field value, the mode, the image and the contact
 * results come in as parameters, and every edit goes back out through a callback. The screen
 * therefore changes only when the caller feeds it new values, and the dropdown's open flag is its
 * only local state. SettingsInputField is the shared single-line text field used by the platform
 * and custom forms. Colors follow the system dark-mode setting, checked each place a color is
 * picked.
 */
package com.example.quicksalesms.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.quicksalesms.viewmodel.Contact
import com.example.quicksalesms.viewmodel.RecipientAddMode

/**
 * The phone parameter backs both the Platform mode's shortcode field and the Custom mode's account
 * field, so a value typed in one mode still shows after switching to the other. The name field is
 * only editable in Custom mode. The Add button calls onAddClick in every mode without checking any
 * field, so the caller decides which values make up the recipient.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddRecipientScreen(
    name: String,
    onNameChange: (String) -> Unit,
    phone: String,
    onPhoneChange: (String) -> Unit,
    selectedPlatform: String,
    onPlatformChange: (String) -> Unit,
    addMode: RecipientAddMode,
    onAddModeChange: (RecipientAddMode) -> Unit,
    imageUri: Any?,
    onImageClick: () -> Unit,
    contactSearchQuery: String,
    onContactSearchQueryChange: (String) -> Unit,
    filteredContacts: List<Contact>,
    onContactSelected: (Contact) -> Unit,
    onBackClick: () -> Unit,
    onAddClick: () -> Unit
) {
    // Open state of the platform dropdown. The anchor field toggles it, and picking an item or
    // dismissing the menu sets it false. It is remembered for the whole screen, not per mode.
    var expanded by remember { mutableStateOf(false) }
    // Fixed choices for the dropdown. The chosen string is passed to onPlatformChange unchanged,
    // and the field shows whatever selectedPlatform holds, even a value outside this list.
    val platforms = listOf("MPESA", "KCB", "Equity", "Co-operative Bank")

    // The top bar carries the back action and the bottom bar the Add button. In the content
    // column, innerPadding is applied before the background and the scroll, so the tint and the
    // scrolling area stop at the bars. The inner 16dp padding comes after verticalScroll, so it
    // scrolls along with the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Add Recipient",
                        fontWeight = FontWeight.Bold,
                        color = Color.White
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                },
                windowInsets = WindowInsets(0.dp, 0.dp, 0.dp, 0.dp),
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF1A1C1E)
                )
            )
        },
        bottomBar = {
            Button(
                onClick = onAddClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .height(56.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF0D47A1),
                    contentColor = if (isSystemInDarkTheme()) Color(0xFFF5F5F5) else Color.White
                ),
                shape = RoundedCornerShape(4.dp)
            ) {
                Text("ADD RECIPIENT", fontWeight = FontWeight.Bold)
            }
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(if (isSystemInDarkTheme()) Color(0xFF121212) else Color(0xFFF8F9FB))
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A 100dp circular tap target for choosing an image. Clip comes before background and
            // clickable, so both the fill and the press ripple are circular. Tapping only calls
            // onImageClick; the picture changes only when the caller passes a new imageUri.
            Box(
                modifier = Modifier
                    .size(100.dp)
                    .clip(CircleShape)
                    .background(if (isSystemInDarkTheme()) Color(0xFF2C2E33) else Color(0xFFE0E0E0))
                    .clickable { onImageClick() },
                contentAlignment = Alignment.Center
            ) {
                // imageUri is handed to Coil unchanged, so it can be any model Coil can load, and
                // null shows the add-photo icon instead. Fit scaling shrinks the image to lie
                // within the 12dp-padded area rather than filling and cropping it.
                if (imageUri != null) {
                    AsyncImage(
                        model = imageUri,
                        contentDescription = "Recipient Logo",
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(12.dp),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    Icon(
                        imageVector = Icons.Default.AddAPhoto,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.6f) else Color.Gray
                    )
                }
            }
            // The caption is shown in both states, including after an image has been chosen.
            Text(
                text = "Add Photo",
                modifier = Modifier.padding(top = 8.dp),
                color = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.7f) else Color.Gray,
                fontSize = 14.sp
            )

            Spacer(modifier = Modifier.height(24.dp))


            // The three buttons only display addMode and report taps through onAddModeChange, so
            // the highlight moves only when the caller passes the new mode back. Each itemShape
            // uses count = 3 with that button's index, which rounds the outer ends of the first
            // and last buttons. Adding or removing a button means updating every count and index.
            // Labels are the enum constant names; for example, Platform.name gives "Platform".
            SingleChoiceSegmentedButtonRow(
                modifier = Modifier.fillMaxWidth()
            ) {
                SegmentedButton(
                    selected = addMode == RecipientAddMode.Platform,
                    onClick = { onAddModeChange(RecipientAddMode.Platform) },
                    shape = SegmentedButtonDefaults.itemShape(index = 0, count = 3),
                    colors = SegmentedButtonDefaults.colors(
                        activeContainerColor = Color(0xFF0D47A1),
                        activeContentColor = Color.White,
                        inactiveContainerColor = if (isSystemInDarkTheme()) Color(0xFF2C2E33) else Color.White,
                        inactiveContentColor = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.7f) else Color.Gray
                    ),
                    label = {
                        Text(RecipientAddMode.Platform.name)
                    }
                )
                SegmentedButton(
                    selected = addMode == RecipientAddMode.Contact,
                    onClick = { onAddModeChange(RecipientAddMode.Contact) },
                    shape = SegmentedButtonDefaults.itemShape(index = 1, count = 3),
                    colors = SegmentedButtonDefaults.colors(
                        activeContainerColor = Color(0xFF0D47A1),
                        activeContentColor = Color.White,
                        inactiveContainerColor = if (isSystemInDarkTheme()) Color(0xFF2C2E33) else Color.White,
                        inactiveContentColor = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.7f) else Color.Gray
                    ),
                    label = {
                        Text(RecipientAddMode.Contact.name)
                    }
                )
                SegmentedButton(
                    selected = addMode == RecipientAddMode.Custom,
                    onClick = { onAddModeChange(RecipientAddMode.Custom) },
                    shape = SegmentedButtonDefaults.itemShape(index = 2, count = 3),
                    colors = SegmentedButtonDefaults.colors(
                        activeContainerColor = Color(0xFF0D47A1),
                        activeContentColor = Color.White,
                        inactiveContainerColor = if (isSystemInDarkTheme()) Color(0xFF2C2E33) else Color.White,
                        inactiveContentColor = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.7f) else Color.Gray
                    ),
                    label = {
                        Text(RecipientAddMode.Custom.name)
                    }
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // One card holds the form, and its content switches entirely on addMode. Fields from
            // other modes are not composed, so their internal text-field state is dropped on a
            // switch, while their values survive in the caller.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(4.dp),
                colors = CardDefaults.cardColors(containerColor = if (isSystemInDarkTheme()) Color(0xFF1E1E1E) else Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "Recipient Details",
                        color = if (isSystemInDarkTheme()) Color(0xFF90CAF9) else Color(0xFF0D47A1),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )

                    Spacer(modifier = Modifier.height(24.dp))

                    // Form based on Mode
                    when (addMode) {
                        // Platform mode pairs a read-only field that opens the fixed platform list
                        // with the shared phone value, edited here as the shortcode or sender ID.
                        RecipientAddMode.Platform -> {
                            ExposedDropdownMenuBox(
                                expanded = expanded,
                                onExpandedChange = { expanded = !expanded },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // readOnly with an empty onValueChange means the text changes only
                                // by picking from the menu, which updates selectedPlatform through
                                // the caller. menuAnchor ties the menu's position to this field.
                                OutlinedTextField(
                                    value = selectedPlatform,
                                    onValueChange = {},
                                    readOnly = true,
                                    label = { Text("Platform") },
                                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .menuAnchor(),
                                    shape = RoundedCornerShape(4.dp),
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedTextColor = if (isSystemInDarkTheme()) Color.White else Color.Black,
                                        unfocusedTextColor = if (isSystemInDarkTheme()) Color.White else Color.Black,
                                        focusedContainerColor = if (isSystemInDarkTheme()) Color(0xFF2C2E33) else Color.Transparent,
                                        unfocusedContainerColor = if (isSystemInDarkTheme()) Color(0xFF2C2E33) else Color.Transparent,
                                        focusedBorderColor = if (isSystemInDarkTheme()) Color(0xFF90CAF9) else Color(0xFF0D47A1),
                                        unfocusedBorderColor = if (isSystemInDarkTheme()) Color(0xFF3E4146) else Color(0xFFCFD8DC),
                                        focusedLabelColor = if (isSystemInDarkTheme()) Color(0xFF90CAF9) else Color(0xFF0D47A1),
                                        unfocusedLabelColor = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.6f) else Color(0xFF78909C)
                                    )
                                )
                                ExposedDropdownMenu(
                                    expanded = expanded,
                                    onDismissRequest = { expanded = false },
                                    modifier = Modifier.background(if (isSystemInDarkTheme()) Color(0xFF2C2E33) else Color.White)
                                ) {
                                    // Each item reports its string and then sets expanded to
                                    // false. This is needed because a DropdownMenuItem click does
                                    // not close the menu by itself.
                                    platforms.forEach { platform ->
                                        DropdownMenuItem(
                                            text = {
                                                Text(
                                                    text = platform,
                                                    color = if (isSystemInDarkTheme()) Color.White else Color.Black
                                                )
                                            },
                                            onClick = {
                                                onPlatformChange(platform)
                                                expanded = false
                                            },
                                            contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding
                                        )
                                    }
                                }
                            }
                            Spacer(modifier = Modifier.height(24.dp))
                            SettingsInputField("Shortcode / Sender ID", phone, onPhoneChange)
                        }
                        // The screen does no filtering of its own. It shows the query and lists
                        // filteredContacts exactly as supplied, so any matching must be done by
                        // the caller when onContactSearchQueryChange fires.
                        RecipientAddMode.Contact -> {
                            Column(horizontalAlignment = Alignment.Start) {
                                OutlinedTextField(
                                    value = contactSearchQuery,
                                    onValueChange = onContactSearchQueryChange,
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Search Contacts") },
                                    placeholder = { Text("Name or phone number") },
                                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                                    singleLine = true,
                                    shape = RoundedCornerShape(4.dp),
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedTextColor = if (isSystemInDarkTheme()) Color.White else Color.Black,
                                        unfocusedTextColor = if (isSystemInDarkTheme()) Color.White else Color.Black,
                                        focusedContainerColor = if (isSystemInDarkTheme()) Color(0xFF2C2E33) else Color.Transparent,
                                        unfocusedContainerColor = if (isSystemInDarkTheme()) Color(0xFF2C2E33) else Color.Transparent,
                                        focusedBorderColor = if (isSystemInDarkTheme()) Color(0xFF90CAF9) else Color(0xFF0D47A1),
                                        unfocusedBorderColor = if (isSystemInDarkTheme()) Color(0xFF3E4146) else Color(0xFFCFD8DC),
                                        focusedLabelColor = if (isSystemInDarkTheme()) Color(0xFF90CAF9) else Color(0xFF0D47A1),
                                        unfocusedLabelColor = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.6f) else Color(0xFF78909C)
                                    )
                                )
                                // With no results, the spacer and the card are left out entirely
                                // rather than shown as an empty box.
                                if (filteredContacts.isNotEmpty()) {
                                    Spacer(modifier = Modifier.height(8.dp))
                                    // heightIn(max = 300.dp) gives the LazyColumn a bounded
                                    // height. Without it, the list would be measured with infinite
                                    // height inside the verticalScroll column, which Compose
                                    // rejects with an exception. Longer result lists scroll inside
                                    // the card.
                                    Card(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .heightIn(max = 300.dp),
                                        shape = RoundedCornerShape(4.dp),
                                        colors = CardDefaults.cardColors(
                                            containerColor = if (isSystemInDarkTheme()) Color(0xFF2C2E33) else Color(0xFFF1F4F9)
                                        )
                                    ) {
                                        // Items are keyed by position only, so any per-row state
                                        // follows the index, not the contact, when the results
                                        // change. AddRecipientItemContent is called with the list
                                        // and the callback, and the value it returns is invoked
                                        // with this item scope and the index.
                                        LazyColumn {
                                            // Each row shows the contact's name and number; a tap
                                            // passes the whole Contact to onContactSelected.
                                            items(filteredContacts.size) { index ->
                                                AddRecipientItemContent(filteredContacts, onContactSelected)(this, index)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Custom mode offers free entry of the account or phone number, sharing
                        // the phone value with Platform mode's shortcode field, plus a name field
                        // labelled optional. The screen itself never requires the name.
                        RecipientAddMode.Custom -> {
                            SettingsInputField("Account / Phone Number", phone, onPhoneChange)
                            Spacer(modifier = Modifier.height(24.dp))
                            SettingsInputField("Recipient Name (Optional)", name, onNameChange)
                        }
                    }


                }
            }
        }
    }
}

/**
 * A single-line outlined field using the same palette as the screen's other fields. The
 * placeholder is built from the label, so "Account / Phone Number" shows "Enter Account / Phone
 * Number" in the empty field.
 */
@Composable
fun SettingsInputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit
) {
    // Value and change callback pass straight through, so the field keeps no text of its own and
    // shows only what the caller stores. A caller that ignored onValueChange would leave the text
    // frozen.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = {
            Text(label, fontSize = 15.sp)
        },
        placeholder = { Text("Enter $label") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        shape = RoundedCornerShape(4.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = if (isSystemInDarkTheme()) Color.White else Color.Black,
            unfocusedTextColor = if (isSystemInDarkTheme()) Color.White else Color.Black,
            focusedContainerColor = if (isSystemInDarkTheme()) Color(0xFF2C2E33) else Color.Transparent,
            unfocusedContainerColor = if (isSystemInDarkTheme()) Color(0xFF2C2E33) else Color.Transparent,
            focusedBorderColor = if (isSystemInDarkTheme()) Color(0xFF90CAF9) else Color(0xFF0D47A1),
            unfocusedBorderColor = if (isSystemInDarkTheme()) Color(0xFF3E4146) else Color(0xFFCFD8DC),
            focusedLabelColor = if (isSystemInDarkTheme()) Color(0xFF90CAF9) else Color(0xFF0D47A1),
            unfocusedLabelColor = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.6f) else Color(0xFF78909C)
        )
    )
}
