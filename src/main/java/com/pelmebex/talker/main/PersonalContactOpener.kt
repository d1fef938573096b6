/*
 * Given a contact, bundles its account and name for PersonalContactViewFragment and shows that as
 * a PERSONAL_CONTACT dialog from the held MainActivity.
 */
package com.pelmebex.talker.main

import com.pelmebex.talker.main.details.contact.PersonalContactViewFragment

import kotlin.jvm.functions.Function1

import ellevio.messenger.PersonalContact

internal class PersonalContactOpener(private val activity: MainActivity) :
        Function1<PersonalContact?, Unit> {
    override fun invoke(contact: PersonalContact?) {
        // A null contact returns here, so no dialog opens.
        contact ?: return
        val bundle = PersonalContactViewFragment.newBundle(contact.account, contact.name)
        DetailsDialogActivity.show(activity, DialogItem.PERSONAL_CONTACT, bundle)
    }
}
