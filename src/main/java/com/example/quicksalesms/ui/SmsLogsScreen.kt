package com.example.quicksalesms.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.quicksalesms.data.SmsLogEntity

/**
 * The push logs in the order given (the DAO gives newest first), each with its status and error.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SmsLogsScreen(
    smsLogs: List<SmsLogEntity>,
    onBackClick: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsSmsLogsScreen.titleText,
                navigationIcon = {
                    IconButton(onClick = onBackClick, content = ComposableSingletonsSmsLogsScreen.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF1A1C1E)),
                windowInsets = WindowInsets(0.dp, 0.dp, 0.dp, 0.dp)
            )
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(if (isSystemInDarkTheme()) Color(0xFF121212) else Color(0xFFF8F9FB)),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (smsLogs.isEmpty()) {
                item { Text("No transactions pushed yet", color = Color.Gray) }
            }
            items(smsLogs) { log ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(4.dp),
                    colors = CardDefaults.cardColors(containerColor = if (isSystemInDarkTheme()) Color(0xFF1E1E1E) else Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(log.phoneNumber, fontWeight = FontWeight.Bold, color = if (isSystemInDarkTheme()) Color.White else Color.Black)
                        Text(log.messageBody, fontSize = 14.sp, color = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.7f) else Color.DarkGray)
                        Text(formatSmsDate(log.timestamp), fontSize = 12.sp, color = Color.Gray)
                        Text(log.status, fontWeight = FontWeight.Bold, color = statusColor(log.status))
                        log.errorMessage?.let { Text(it, fontSize = 12.sp, color = statusColor("FAILED")) }
                    }
                }
            }
        }
    }
}
