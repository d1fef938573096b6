/*
 * Builds list contact models, taking the subtitle straight from the contact and offering no
 * numbers to pick.
 */
package com.pelmebex.talker.main.master.contacts

import android.content.Context
import ellevio.messenger.StatusStorage
import ellevio.messenger.ValueWithKind
import ellevio.messenger.VcardStorage

class ListContactModelBuilder(context: Context, vcards: VcardStorage, statuses: StatusStorage)
    : BaseContactModelBuilder(context, vcards, statuses)
{
    override fun getSubtitle(filterQuery: String?, contact: ContactViewModel): String? {
        return contact.subtitle;
    }


    override fun getNumbersToPick(filterQuery: String?, contact: ContactViewModel): ArrayList<ValueWithKind>? {
        // Returns null for every contact, whatever the query.
        return null;
    }
}
