package com.example.quicksalesms.ui

// Maps a list index to the key of the item at that index.
class AddRecipientItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Throws if index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
