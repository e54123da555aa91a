/*
 * Holds the fixed composable pieces of the server settings screen as values on a singleton object:
 * a white title, a white back arrow, two 18 dp status icons, an 18 dp spinner and three text
 * labels. Each lambda is built once, when the object is first used, so every caller gets the same
 * instance back.
 */
package com.example.quicksalesms.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsServerSettingsScreen {

    val titleText: @Composable () -> Unit = {
        Text(
            text = "Server Settings",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and its "Back" description is what
     * screen readers announce.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = Color.White
        )
    }

    /**
     * No tint is given, so this icon and the success icon take the content colour of wherever they
     * are placed; the null description makes screen readers skip them.
     */
    val errorIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Error,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    val successIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * The 18 dp size and 2 dp stroke keep the spinner the same size as the error and success
     * icons. isSystemInDarkTheme reads the device setting, not the app's theme.
     */
    val loadingIndicator: @Composable () -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(size = 18.dp),
            // Lighter blue on dark theme, darker blue on light theme
            color = if (isSystemInDarkTheme()) Color(0xFF90CAF9) else Color(0xFF1976D2),
            strokeWidth = 2.dp
        )
    }

    val selectBranchLabel: @Composable () -> Unit = {
        Text(text = "Select Branch", fontSize = 15.sp)
    }

    /**
     * This label and the "Send Money" label are 14 sp, one step smaller than the 15 sp branch
     * label.
     */
    val paybillTillLabel: @Composable () -> Unit = {
        Text(text = "Paybill / Till", fontSize = 14.sp)
    }

    val sendMoneyLabel: @Composable () -> Unit = {
        Text(text = "Send Money", fontSize = 14.sp)
    }
}
