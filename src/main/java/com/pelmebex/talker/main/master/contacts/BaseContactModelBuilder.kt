/*
 * Turns roster, personal, device, conference-room and address-book contacts into ContactViewModel
 * values for the contacts list, and filters lists of those models by a query. Each from method
 * copies display fields off its source and also builds a searchable-data map. Roster contacts are
 * the exception: they pull their vcard and status from the injected storages by account.
 * updateRosterContact patches an existing model when its vcard changes. applyFilter then matches
 * the built models by name and searchable data.
 */
package com.pelmebex.talker.main.master.contacts

import android.content.Context

import com.pelmebex.talker.R

import java.util.Locale

import kotlinx.serialization.encodeToString

import ellevio.mango.AddressBook.AB
import ellevio.messenger.AggregatedContact
import ellevio.messenger.BaseContact
import ellevio.messenger.ConferenceRoom
import ellevio.messenger.DeviceContact
import ellevio.messenger.FullName
import ellevio.messenger.PersonalContact
import ellevio.messenger.PhoneKind
import ellevio.messenger.RosterContact
import ellevio.messenger.StatusStorage
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.serialization.json
import ellevio.singletons.Log
import ellevio.ui.helpers.toLocalizedString
import ellevio.utils.getAsNormalizedPhone
import ellevio.utils.removePhonePrefix
import ellevio.utils.splitSearchTokens
import ellevio.utils.takeIfNotEmpty

abstract class BaseContactModelBuilder(
    protected val context: Context,
    protected val vcards: VcardStorage,
    protected val statuses: StatusStorage
) : ContactModelBuilder {
    /**
     * simpleName is taken from the runtime class, so log lines carry the concrete subclass name
     * rather than this base class.
     */
    private val TAG: String = javaClass.simpleName

    /**
     * Everything comes from vcard.mangoInfo; with no mangoInfo the map stays empty before it
     * reaches takeIfNotEmpty.
     */
    protected fun getSearchableData(vcard: Vcard): MutableMap<String, SearchableData?>? {
        val searchableData = mutableMapOf<String, SearchableData?>().apply {
            vcard.mangoInfo?.let { mangoInfo ->
                add(SearchableData.build(mangoInfo.telephony?.extension, R.string.profile_internal_number))
                // The outgoing line is added with label 0, next to the extension, which carries
                // the internal-number label.
                add(SearchableData.build(mangoInfo.telephony?.outgoingline, 0))
                mangoInfo.telephony?.numbers?.takeIf { it.isNotEmpty() }?.let { numbers ->
                    // numbers without an order go last
                    numbers.sortWith { a, b ->
                        when {
                            // Equal orders, including two nulls, compare as 0, so their relative
                            // order is left to the sort. Example: orders 2, null, 1 become 1, 2,
                            // null.
                            a.order == b.order -> 0
                            a.order == null -> 1
                            b.order == null -> -1
                            else -> a.order.compareTo(b.order)
                        }
                    }
                    // sortWith reordered this list in place, so the vcard's own numbers keep the
                    // sorted order after this call.
                    for (number in numbers) {
                        // Only numbers whose status is exactly "on" become searchable. Any other
                        // status or a null status is skipped.
                        if (number.status == "on") {
                            add(
                                SearchableData.build(
                                    number.number?.removePhonePrefix(),
                                    if (number.protocol == "sip") R.string.personal_phone_type_sip else PhoneKind.OTHER.resourceId
                                )
                            )
                        }
                    }
                }
                mangoInfo.general.sipIds?.let { sipids ->
                    for (sipid in sipids) {
                        // Drops everything up to the first colon, so "sip:1001@host" is stored as
                        // "1001@host". An id with no colon is kept whole.
                        add(SearchableData.build(sipid.substringAfter(":"), R.string.personal_phone_type_sip))
                    }
                }
                add(SearchableData.build(mangoInfo.general.email, 0))
                add(SearchableData.build(mangoInfo.general.department, 0))
                add(SearchableData.build(mangoInfo.general.position, 0))
            }
        }
        return searchableData.takeIfNotEmpty()
    }

    override fun updateRosterContact(
        model: ContactViewModel,
        oldVcard: Vcard,
        newVcard: Vcard
    ): ContactViewModel {
        // The extra blocks are compared through their JSON encoding, so any difference in
        // serialized content counts as a change.
        val oldExtra = oldVcard.extra?.let { json.encodeToString(it) }
        val newExtra = newVcard.extra?.let { json.encodeToString(it) }

        // Both branches yield the new display name. If neither extra nor the display name changed,
        // the function returns the given model untouched.
        val name = when {
            oldExtra != newExtra -> newVcard.displayName
            oldVcard.displayName != newVcard.displayName -> newVcard.displayName
            else -> return model
        }

        return model.copy(
            name = name,
            searchableData = when {
                // Searchable data is rebuilt only when extra differs; a name-only change keeps the
                // model's existing map.
                oldExtra != newExtra -> getSearchableData(newVcard)
                else -> model.searchableData
            }
        )
    }

    /**
     * The vcard and status are looked up by account. The status supplies both the status field and
     * the localized subtitle.
     */
    override fun fromRosterContact(contact: RosterContact): ContactViewModel {
        val vcard = vcards.vcard(contact.account)
        val searchableData = getSearchableData(vcard)
        val status = statuses.get(contact.account)
        return ContactViewModel(
            type = ContactViewModel.Type.ROSTER,
            account = contact.account,
            // flag bit 2 marks a pinned roster contact
            pinned = (contact.flags and RosterContact.FLAG_PINNED) == RosterContact.FLAG_PINNED,
            name = vcard.displayName,
            avatar = vcard.avatarUri,
            status = status,
            subtitle = status.toLocalizedString(),
            searchableData = searchableData
        )
    }

    /**
     * Any Throwable while building is logged together with the contact, and null is returned.
     * fromPersonalContact and fromDeviceContact therefore also return a nullable model.
     */
    private fun fromBaseContact(
        contact: BaseContact,
        type: ContactViewModel.Type,
        pinned: Boolean
    ) =
        try {
            ContactViewModel(
                type = type,
                account = contact.account,
                pinned = pinned,
                name = contact.name,
                avatar = contact.avatarUri,
                subtitle = contact.company.name,
                searchableData = mutableMapOf<String, SearchableData?>().apply {
                    // Phones are deduplicated by normalized form, so differently formatted copies
                    // of one number collapse. distinctBy keeps the first occurrence and its kind
                    // label.
                    contact.phones?.distinctBy { it.value.getAsNormalizedPhone() }
                        ?.forEach { phone -> add(SearchableData.build(phone.value, phone.kindAsPhone.resourceId)) }
                    // SIP ids and emails are deduplicated by exact value only.
                    contact.sipIds?.distinctBy { it.value }
                        ?.forEach { phone -> add(SearchableData.build(phone.value, phone.kindAsSip.resourceId)) }
                    contact.emails?.distinctBy { it.value }
                        ?.forEach { email -> add(SearchableData.build(email.value, 0)) }
                    val company = contact.company
                    add(SearchableData.build(company.name, 0))
                    add(SearchableData.build(company.department, 0))
                    add(SearchableData.build(company.position, 0))
                    add(SearchableData.build(contact.url, 0))
                    add(SearchableData.build(contact.note, 0))
                }.takeIfNotEmpty(),
            )
        } catch (tr: Throwable) {
            Log.e(TAG, "#fromBaseContact exception: $tr, $contact")
            null
        }

    override fun fromPersonalContact(contact: PersonalContact) =
        // flag bit 1 marks a pinned personal contact
        fromBaseContact(contact, ContactViewModel.Type.SHARED, (contact.flags and PersonalContact.FLAG_PINNED) == PersonalContact.FLAG_PINNED)

    /**
     * Device contacts are never pinned.
     */
    override fun fromDeviceContact(contact: DeviceContact) =
        fromBaseContact(contact, ContactViewModel.Type.LOCAL, false)

    /**
     * A room is locked whenever its auth strategy is anything other than NONE. Its only searchable
     * entry is the room number, mapped to null.
     */
    override fun fromRoomContact(contact: ConferenceRoom): ContactViewModel {
        return ContactViewModel(
            type = ContactViewModel.Type.ROOM,
            account = contact.account,
            pinned = false,
            name = contact.name,
            avatar = null,
            isRoomLocked = contact.authStrategy != ConferenceRoom.AuthStrategy.NONE,
            abContact = null,
            subtitle = context.resources.getQuantityString(
                R.plurals.confroom_size,
                contact.roomSize,
                contact.roomSize
            ),
            searchableData = mutableMapOf(contact.number to null)
        )
    }

    /**
     * The single name string is split on spaces into a FullName. The raw contact is kept in
     * abContact.
     */
    override fun fromABContact(contact: AB.Contact): ContactViewModel? {
        return ContactViewModel(
            type = ContactViewModel.Type.AB,
            account = contact.account,
            pinned = false,
            name = FullName.fromStringBySpace(contact.name),
            avatar = contact.avatar,
            abContact = contact,
            subtitle = contact.org?.name,
            searchableData = mutableMapOf<String, SearchableData?>().apply {
                contact.phones.distinctBy { it.phone }
                    .forEach { phone -> add(SearchableData.build(phone.phone, phone.type.resourceId)) }
                contact.emails.distinctBy { it.email }
                    .forEach { email -> add(SearchableData.build(email.email, 0)) }
                add(SearchableData.build(contact.org?.name, 0))
                add(SearchableData.build(contact.department, 0))
                add(SearchableData.build(contact.position, 0))
                add(SearchableData.build(contact.website, 0))
                add(SearchableData.build(contact.comment, 0))
            }.takeIfNotEmpty()
        )
    }

    override fun applyFilter(
        filterQuery: String?,
        contacts: List<ContactViewModel>
    ): MutableList<ContactViewModel> {
        // A null query, an empty one or a whitespace-only one returns a copy of the whole list.
        return filterQuery?.trim()?.takeIf { it.isNotEmpty() }?.let { searchQueryRaw ->
            val searchQueryCasefull = AggregatedContact.normalizeNumberForFilter(searchQueryRaw)
                .lowercase(Locale.getDefault())
            // Normalizing can strip a non-empty query down to nothing. In that case every contact
            // is returned as well, instead of filtering on an empty string.
            if (searchQueryCasefull.isBlank()) return@let contacts.toMutableList()

            val words = searchQueryRaw.splitSearchTokens()

            // Since && binds tighter than ||, every contact can match on its name tokens. Only
            // non-AB contacts can also match through searchable data, so AB contacts match on name
            // alone. filterTo keeps the input order.
            contacts.filterTo(ArrayList()) { contact ->
                contact.name.matchTo(words) || contact.type != ContactViewModel.Type.AB &&
                    contact.searchableData.filterSearchable(searchQueryRaw, searchQueryCasefull) != null
            }
        } ?: contacts.toMutableList()
    }
}
