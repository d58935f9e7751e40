/*
 * Bundles four strings as one immutable value, with equality and copy supplied by the data class.
 */
package com.hz.roster.android

internal data class SetCat(val key: String, val icon: String, val title: String, val sub: String)
