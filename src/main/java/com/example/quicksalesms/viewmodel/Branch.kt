package com.example.quicksalesms.viewmodel

/**
 * A branch of the logged-in user, as the back office lists it.
 */
data class Branch(val id: String, val name: String)
