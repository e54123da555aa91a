/*
 * Converts between stored recipient rows and the view-model Recipient, whose image is either a URL
 * string or a drawable resource id. The row stores the resource's name, and that name is turned
 * back into an id when the row is read.
 */
@file:JvmName("RecipientEntityKt")

package com.example.quicksalesms.data

import android.content.Context
import com.example.quicksalesms.viewmodel.Recipient

fun RecipientEntity.toRecipient(context: Context): Recipient {
    // A URL takes priority; when both fields are set, the resource name is ignored.
    val resolvedImage: Any? = when {
        this.imageUrl != null -> this.imageUrl
        this.imageResName != null -> {
            val resId = context.resources.getIdentifier(this.imageResName, "drawable", context.packageName)
            // getIdentifier returns 0 when no drawable has that name, for example a name with no
            // matching drawable, and in that case the image becomes null.
            if (resId != 0) resId else null
        }
        else -> null
    }
    return Recipient(
        id = this.id,
        name = this.name,
        detail = this.detail,
        type = this.type,
        image = resolvedImage
    )
}

fun Recipient.toEntity(context: Context): RecipientEntity {
    // Obtener nombre del recurso si es posible
    var imageUrl: String? = null
    var imageResName: String? = null

    // Any other image type, including null, leaves both fields null.
    when (val img = this.image) {
        is String -> imageUrl = img
        is Int -> {
            try {
                val name = context.resources.getResourceEntryName(img)
                imageResName = name
            } catch (e: Exception) {
                // An id that names no resource makes the lookup throw, so the image is dropped and
                // the recipient is still saved.
                imageResName = null
            }
        }
    }

    return RecipientEntity(
        id = this.id,
        name = this.name,
        detail = this.detail,
        type = this.type,
        imageUrl = imageUrl,
        imageResName = imageResName
    )
}
