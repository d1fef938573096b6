/*
 * Builds the contacts provider used by address-book sections, taking the profile and auth storage
 * from Injekt and passing the given listener through. It also maps an address-book source's type
 * to the drawable shown as the section icon.
 */
package com.pelmebex.talker.main.master.contacts

import com.pelmebex.talker.R
import ellevio.mango.AddressBook.AB
import ellevio.mango.AddressBook.ABSourceType
import ellevio.mango.AddressBook.MangoABContactsImpl
import ellevio.mango.AddressBook.MangoAddressBook
import ellevio.messenger.AuthStorage
import ellevio.messenger.Profile
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

fun newAddressBookLiteContactsProvider(listener: (MangoAddressBook.Contacts.Listener)): MangoABContactsImpl {
    return MangoABContactsImpl(Injekt.get<Profile>(), Injekt.get<AuthStorage>(), listener)
}

/**
 * A source whose knownType is null gets the empty drawable.
 */
fun getIconId(sourceId: AB.SourceId): Int {
    return when (sourceId.knownType) {
        ABSourceType.VPBX -> R.drawable.contacts_icon_mango_office

        ABSourceType.AMO -> R.drawable.contacts_icon_amocrm
        ABSourceType.BITRIX -> R.drawable.contacts_icon_bitrix
        ABSourceType.EXCH -> R.drawable.contacts_icon_exchange
        ABSourceType.GOOGLE -> R.drawable.contacts_icon_gsuite

        null -> R.drawable.empty
    }
}
