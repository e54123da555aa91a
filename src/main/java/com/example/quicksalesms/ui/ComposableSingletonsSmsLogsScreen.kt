/*
 * Holds the title and back-arrow composables of the transaction logs screen as single reused
 * values. They share the server settings object's styling: a white 18 sp semibold title and a
 * white auto-mirrored arrow with a "Back" description.
 */
package com.example.quicksalesms.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object ComposableSingletonsSmsLogsScreen {

    val titleText: @Composable () -> Unit = {
        Text(
            text = "Transaction Logs",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = Color.White
        )
    }
}
