package com.example.quicksalesms.ui

// Maps a list index to the content type of the item at that index.
class AddRecipientItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; a null item is passed on to contentType.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
