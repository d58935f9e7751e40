package com.hz.roster.android

import androidx.compose.runtime.MutableState
import com.hz.roster.ParsedPerson

// Removes the person's name from the picked set when checked, adds it otherwise.
internal class PersonBulkPickerToggle(internal val checked: Boolean, internal val person: ParsedPerson, internal val picked: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() = togglePicked()

    fun togglePicked() {
        // Builds a new set instead of mutating, so the state holds a fresh value. Removing an
        // absent name or adding a present one leaves it unchanged.
        personBulkPickerSetPicked(picked, (if (checked) personBulkPickerPicked(picked) - person.name else personBulkPickerPicked(picked) + person.name))
    }
}
