package com.example.quicksalesms.viewmodel

/**
 * One phone number from the phone's contacts.
 */
data class Contact(val name: String, val phoneNumber: String)
