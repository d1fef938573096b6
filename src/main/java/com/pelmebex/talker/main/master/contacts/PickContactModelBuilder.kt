/*
 * Builds the phone numbers offered for picking and the subtitle of a contact row, narrowing both
 * to the searchable entries that match the current filter. An empty or blank filter, or a filter
 * that leaves nothing, falls back to the full number list or the stored subtitle.
 */
package com.pelmebex.talker.main.master.contacts

import android.content.Context

import java.util.Locale

import ellevio.messenger.AggregatedContact
import ellevio.messenger.StatusStorage
import ellevio.messenger.ValueWithKind
import ellevio.messenger.VcardStorage
import ellevio.utils.asFormattedPhone
import ellevio.utils.takeIfNotEmpty

class PickContactModelBuilder(
        context: Context, vcards: VcardStorage, statuses: StatusStorage)
    : BaseContactModelBuilder(context, vcards, statuses) {

    /**
     * An entry's kind valueType serves as a string resource for its label, and entries without a
     * nonzero one are skipped; the result is null when there is no searchable data or nothing
     * remains.
     */
    private fun getNumbers(contact: ContactViewModel): ArrayList<ValueWithKind>? {
        val data = contact.searchableData ?: return null
        return data.map { (value, kind) ->
            val res = kind?.valueType?.takeIf { it != 0 }
            if (res == null) null
            else ValueWithKind(value.asFormattedPhone, context.resources.getString(res))
        }.mapNotNullTo(ArrayList<ValueWithKind>()) { it }.takeIfNotEmpty()
    }

    override fun getNumbersToPick(filterQuery: String?, contact: ContactViewModel): ArrayList<ValueWithKind>? {
        val query = filterQuery?.trim()
        // The query is trimmed first, and both an empty query and one that normalizes to blank
        // give the unfiltered numbers.
        if (query.isNullOrEmpty()) return getNumbers(contact)
        val q = AggregatedContact.normalizeNumberForFilter(query).lowercase(Locale.getDefault())
        if (q.isBlank()) return getNumbers(contact)
        // If the matching entries yield no labelled numbers, the full list from getNumbers is
        // returned instead.
        return (contact.searchableData.filterSearchable(query, q)
                ?.map {(value, kind) ->
                    val res = kind?.valueType?.takeIf { it != 0 }
                    if (res == null) null
                    else ValueWithKind(value.asFormattedPhone, context.resources.getString(res))
                }?.mapNotNullTo(ArrayList<ValueWithKind>()) { it })
                ?.takeIfNotEmpty() ?: getNumbers(contact)
    }

    override fun getSubtitle(filterQuery: String?, contact: ContactViewModel): String? {
        val query = filterQuery?.trim()
        if (query.isNullOrEmpty()) return contact.subtitle
        val q = AggregatedContact.normalizeNumberForFilter(query).lowercase(Locale.getDefault())
        if (q.isBlank()) return contact.subtitle
        // Matching keys are joined as "a, b"; after 300 keys an ellipsis replaces the rest, and a
        // null result falls back to the stored subtitle.
        return contact.searchableData.filterSearchable(query, q)
                ?.keys
                ?.joinToString(separator = ", ", limit = 300, truncated = "\u2026")
                ?: contact.subtitle
    }
}
