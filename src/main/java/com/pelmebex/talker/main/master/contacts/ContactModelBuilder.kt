package com.pelmebex.talker.main.master.contacts

import ellevio.mango.AddressBook.AB
import ellevio.messenger.ConferenceRoom
import ellevio.messenger.DeviceContact
import ellevio.messenger.PersonalContact
import ellevio.messenger.RosterContact
import ellevio.messenger.ValueWithKind
import ellevio.messenger.Vcard

/**
 * Интерфейс построения модели графического представления элементов.
 */
interface ContactModelBuilder {

    /**
     * Функция применения фильтра
     */
    fun applyFilter(filterQuery: String?, contacts: List<ContactViewModel>): List<ContactViewModel>

    /**
     * Each from* method maps one source contact type onto the shared ContactViewModel.
     */
    fun fromPersonalContact(contact: PersonalContact): ContactViewModel?

    fun fromRosterContact(contact: RosterContact): ContactViewModel

    fun fromRoomContact(contact: ConferenceRoom): ContactViewModel

    fun fromABContact(contact: AB.Contact): ContactViewModel?

    fun fromDeviceContact(contact: DeviceContact): ContactViewModel?

    // Номера контакта, доступные для выбора с учётом фильтра
    fun getNumbersToPick(filterQuery: String?, contact: ContactViewModel): ArrayList<ValueWithKind>?

    /**
     * Takes the filter query, so the subtitle may differ for the same contact under different
     * searches.
     */
    fun getSubtitle(filterQuery: String?, contact: ContactViewModel): String?

    /**
     * Создаёт модель контакта ростера с учётом обновлённого Vcard.
     */
    fun updateRosterContact(model: ContactViewModel, oldVcard: Vcard, newVcard: Vcard)
        : ContactViewModel

}
