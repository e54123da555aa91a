package com.example.quicksalesms.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.quicksalesms.data.SmsLogEntity
import com.example.quicksalesms.data.SmsMessage
import com.example.quicksalesms.viewmodel.Recipient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The messages as given, each under its recipient's name where its sender matches one, with the
 * push status of its log; a tap opens the details, where the message can be pushed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InboxScreen(
    messages: List<SmsMessage>,
    recipients: List<Recipient>,
    smsLogs: List<SmsLogEntity>,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    selectedMessage: SmsMessage?,
    onSelectMessage: (SmsMessage) -> Unit,
    onCloseDetails: () -> Unit,
    onNavigateToLogs: () -> Unit,
    onPushSms: (SmsMessage) -> Unit
) {
    fun senderName(message: SmsMessage) =
        recipients.find { it.detail.equals(message.address, ignoreCase = true) }?.name ?: message.address

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Inbox", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) },
                actions = {
                    IconButton(onClick = onNavigateToLogs) {
                        Icon(Icons.Default.History, contentDescription = "Transaction Logs", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF1A1C1E)),
                windowInsets = WindowInsets(0.dp, 0.dp, 0.dp, 0.dp)
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(if (isSystemInDarkTheme()) Color(0xFF121212) else Color(0xFFF8F9FB))
        ) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                placeholder = { Text("Search messages") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(4.dp)
            )
            LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (messages.isEmpty()) {
                    item { Text("No messages", color = Color.Gray) }
                }
                items(messages) { message ->
                    val status = smsLogs.find { it.id == message.id }?.status
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelectMessage(message) },
                        shape = RoundedCornerShape(4.dp),
                        colors = CardDefaults.cardColors(containerColor = if (isSystemInDarkTheme()) Color(0xFF1E1E1E) else Color.White),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                                Text(senderName(message), fontWeight = FontWeight.Bold, color = if (isSystemInDarkTheme()) Color.White else Color.Black)
                                if (status != null) Text(status, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = statusColor(status))
                            }
                            Text(
                                message.body,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                fontSize = 14.sp,
                                color = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.7f) else Color.DarkGray
                            )
                            Text(formatSmsDate(message.date), fontSize = 12.sp, color = Color.Gray)
                        }
                    }
                }
            }
        }
    }

    if (selectedMessage != null) {
        AlertDialog(
            onDismissRequest = onCloseDetails,
            title = { Text(senderName(selectedMessage)) },
            text = {
                Column {
                    Text(selectedMessage.body)
                    Text(formatSmsDate(selectedMessage.date), fontSize = 12.sp, color = Color.Gray, modifier = Modifier.padding(top = 8.dp))
                }
            },
            confirmButton = {
                Button(
                    onClick = { onPushSms(selectedMessage) },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0D47A1), contentColor = Color.White)
                ) { Text("PUSH") }
            },
            dismissButton = { TextButton(onClick = onCloseDetails) { Text("CLOSE") } }
        )
    }
}

fun formatSmsDate(millis: Long): String =
    SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(Date(millis))

/**
 * Green for a pushed message, orange for one the back office could not read, red otherwise.
 */
fun statusColor(status: String): Color = when (status) {
    "SENT" -> Color(0xFF2E7D32)
    "INVALID_FORMAT" -> Color(0xFFEF6C00)
    else -> Color(0xFFC62828)
}
