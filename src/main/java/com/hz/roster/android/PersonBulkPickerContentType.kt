package com.hz.roster.android

// Maps a list index to the content type of the item at that index.
class PersonBulkPickerContentType(internal val contentType: (Any?) -> Any?, internal val items: List<Any?>) : (Int) -> Any? {
    /**
     * index must be a valid index into items; the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
