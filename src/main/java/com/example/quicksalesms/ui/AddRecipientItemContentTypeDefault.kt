package com.example.quicksalesms.ui

// Default content type for list items: none for any item.
object AddRecipientItemContentTypeDefault : (Any?) -> Nothing? {
    /**
     * Every item gets a null content type, so all items count as one type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
