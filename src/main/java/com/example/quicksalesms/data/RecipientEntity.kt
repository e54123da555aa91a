package com.example.quicksalesms.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * At most one of imageUrl and imageResName is filled by toEntity; readers prefer imageUrl when
 * both are set.
 */
@Entity(tableName = "recipients")
data class RecipientEntity(
    @PrimaryKey val id: String,
    val name: String,
    val detail: String,
    val type: String,
    val imageUrl: String? = null, // Si es URL remota
    val imageResName: String? = null // Si es nombre de recurso drawable ("ic_person")
)
