package com.hz.roster.android

// Default content-type lambda that yields null for every item.
object PersonBulkPickerNullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item, null included, maps to null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
