package com.hz.roster.android

// Maps a list index to the key of the item at that index.
class PersonBulkPickerItemKey(internal val key: (Any?) -> Any, internal val items: List<Any?>) : (Int) -> Any {
    /**
     * index must be a valid index into items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
