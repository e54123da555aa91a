package com.example.quicksalesms.viewmodel

// Add mode selection for the Add Recipient screen
enum class RecipientAddMode {
    /**
     * Three ways of adding a recipient; the enum order sets each constant's ordinal.
     */
    Platform,
    Contact,
    Custom
}
