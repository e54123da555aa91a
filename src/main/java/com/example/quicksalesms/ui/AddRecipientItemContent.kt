/*
 * Renders one contact row in a lazy list. The contact at the given index is shown as a bold name
 * above a smaller, dimmer phone number, followed by a thin divider. Tapping the row passes that
 * contact to the callback supplied with the list. Text and divider colours switch on the system
 * dark-theme setting.
 */
package com.example.quicksalesms.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.quicksalesms.viewmodel.Contact

class AddRecipientItemContent(private val items: List<Contact>, private val onContactSelected: (Contact) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, because an index outside the list throws.
        val contact = items[index]

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onContactSelected(contact) }
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = contact.name,
                color = if (isSystemInDarkTheme()) Color.White else Color.Black,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = contact.phoneNumber,
                color = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.6f) else Color.Gray,
                fontSize = 13.sp
            )
        }

        HorizontalDivider(
            thickness = 0.5.dp,
            color = if (isSystemInDarkTheme()) Color.White.copy(alpha = 0.1f) else Color.LightGray
        )
    }
}
