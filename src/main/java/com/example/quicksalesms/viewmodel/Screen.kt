package com.example.quicksalesms.viewmodel

// Screens
enum class Screen {
    /**
     * Entries are screens; declaration order fixes ordinal values and entries order.
     */
    Inbox,
    Servers,
    Logs,
    AddRecipient,
    Settings
}
