/*
 * Holds one recipient as an immutable value; data-class equality compares all five fields,
 * including image.
 */
package com.example.quicksalesms.viewmodel

data class Recipient(
    val id: String,
    val name: String,
    val detail: String,
    val type: String,
    val image: Any? = null // Optional avatar image
)
