/*
 * Helpers for contact search data: add puts an optional pair into a mutable map and skips a null
 * pair, and filterSearchable keeps entries whose key contains the text filter or whose number7 or
 * number8 contains the phone filter.
 */
@file:JvmName("ContactViewModelKt")

package com.pelmebex.talker.main.master.contacts

import ellevio.utils.takeIfNotEmpty

internal fun MutableMap<String, SearchableData?>.add(value: Pair<String, SearchableData?>?) {
    value?.run {
        put(first, second)
    }
}

/**
 * Gives null when the map is null or empty or when either filter is empty, so both filters must be
 * non-empty for anything to match.
 */
internal fun Map<String, SearchableData?>?.filterSearchable(
    trimmedFilter: String,
    normalizedPhoneFilter: String
): Map<String, SearchableData?>? =
    this
        ?.takeIf { it.isNotEmpty() }
        ?.takeIf { trimmedFilter.isNotEmpty() }
        ?.takeIf { normalizedPhoneFilter.isNotEmpty() }
        ?.filter { (key, value) ->
            when {
                key.contains(trimmedFilter, ignoreCase = true) -> true
                value?.number7?.contains(normalizedPhoneFilter, ignoreCase = true) == true -> true
                value?.number8?.contains(normalizedPhoneFilter, ignoreCase = true) == true -> true
                else -> {
                    false
                }
            }
        }
        ?.takeIfNotEmpty()
