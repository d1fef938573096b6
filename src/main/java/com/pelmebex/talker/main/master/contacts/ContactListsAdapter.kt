/*
 * Turns contacts from several sources (roster entries with their vcard, shared personal contacts,
 * device phone-book contacts, conference rooms and address-book contacts) into flat lists of list
 * items, one item per number. Each item carries a search filter, usually the number in the form
 * produced by AggregatedContact.normalizeNumberForFilter, and compareSearchFilter matches such
 * strings against a query. The toFilterString functions instead build one searchable string from
 * the name and all numbers, joined by FILTER_JOINER. Roster items go through Vcard.collectNumbers,
 * which yields (string resource id, number) pairs that RosterContact.toViewModelList wraps into
 * items.
 */
package com.pelmebex.talker.main.master.contacts

import android.text.TextUtils

import com.pelmebex.talker.R

import kotlin.collections.ArrayList

import ellevio.mango.AddressBook.AB
import ellevio.mango.AddressBook.ABPhoneType
import ellevio.messenger.AggregatedContact
import ellevio.messenger.ConferenceRoom
import ellevio.messenger.DeviceContact
import ellevio.messenger.FullName
import ellevio.messenger.PersonalContact
import ellevio.messenger.PhoneKind
import ellevio.messenger.RosterContact
import ellevio.messenger.ValueWithKind
import ellevio.messenger.Vcard
import ellevio.messenger.transformNotEmpty
import ellevio.singletons.Log
import ellevio.utils.getAsNormalizedRussianPhoneCode8

/**
 * Separator placed between the name and each number in the strings built by the toFilterString
 * functions.
 */
const val FILTER_JOINER = "¦"

/**
 * Shorthand used for the filter field of list items, so numbers are stored in the normalized form
 * that filter matching expects.
 */
private fun String.asSearchFilter(): String = AggregatedContact.normalizeNumberForFilter(this)

/**
 * Сравнивает элемент списка с поисковым фильтром без учёта регистра.
 * Фильтр любой длины проверяется всегда.
 *
 * @param listItem строка элемента списка
 * @param filter "a" - суб строка с маленькой или большой буквой
 * @param containsOnly проверять только вхождение, без сравнения с началом строки
 */
fun compareSearchFilter(listItem: String,
                        filter: String,
                        containsOnly: Boolean): CompareFilterResult
{
    // 1. Сравнение без каких-либо преобразований. Сперва проверяем тривиальный случай.
    if (listItem == filter) {
        // Значит указан точный поисковый интерес.
        return when (containsOnly) {
            // An exact match gives CONTAINS when containsOnly is set and STARTS otherwise, so
            // callers asking only for containment never receive STARTS.
            true -> CompareFilterResult.CONTAINS
            false -> CompareFilterResult.STARTS
        }
    }

    // Проверяем обычное вхождение строки
    var result = when {
        // The prefix test comes first because every prefix match is also a containment; with
        // containsOnly it is skipped. Example: item "Ivanov", filter "iva" gives STARTS, or
        // CONTAINS when containsOnly is true.
        containsOnly.not() &&
        listItem.startsWith(filter, true) -> CompareFilterResult.STARTS
        listItem.contains(filter,true) -> CompareFilterResult.CONTAINS
        else -> CompareFilterResult.NOT_FOUND
    }
    // Without containsOnly a CONTAINS result falls through on purpose, because the normalized
    // numbers below may still upgrade it to STARTS; NOT_FOUND falls through in both modes.
    if (containsOnly && result == CompareFilterResult.CONTAINS) return result
    if (result == CompareFilterResult.STARTS) return result

    // 2. Нормализуем телефонные номера, которые соответствуют стандартам
    val listItemNormalized = listItem.getAsNormalizedRussianPhoneCode8()
    val filterNormalized = filter.getAsNormalizedRussianPhoneCode8()
    // The normalized pass runs only if normalization changed at least one of the two strings;
    // otherwise the raw result already covers it.
    if (listItemNormalized != listItem || filterNormalized != filter) {
        if (containsOnly.not() &&
            listItemNormalized.startsWith(filterNormalized, true)) {
            return CompareFilterResult.STARTS
        }
        // Проверяем обычное вхождение строки
        if (listItemNormalized.contains(filterNormalized, true)) {
            return CompareFilterResult.CONTAINS
        }
    }

    // Only the raw-pass result remains here, CONTAINS or NOT_FOUND.
    return result
}



/**
 * Collects sip ids first, then the internal extension, then the vcard numbers in their order. On
 * any exception it logs and keeps whatever was collected so far. distinctBy keeps the first pair
 * for each value, so a value found as a sip id keeps the sip label over a later duplicate.
 */
fun Vcard.collectNumbers(): List<Pair<Int, String>> {
    val result = ArrayList<Pair<Int, String>>()
    return try {
        // Добавляем sip-id
        val sips = mangoInfo?.general?.sipIds?.filter { sip ->
            sip.isNullOrBlank().not()
        }
        sips?.forEach { sip ->
            val value = sip.replaceFirst("sip:", "", false)
            result.add(
                Pair(
                    R.string.personal_phone_type_sip,
                    value,
                )
            )
        }

        val telephony = mangoInfo?.telephony
        // Добавляем внутренний номер
        val internalNumber = telephony?.extension
        // This check guarantees a non-null value for the !! below.
        if (internalNumber.isNullOrBlank().not()) {
            result.add(
                Pair(
                    R.string.profile_internal_number,
                    internalNumber!!,
                )
            )
        }

        // Получаем номера из вкарда.
        val numbers = telephony?.numbers
        if (!numbers.isNullOrEmpty()) {
            // Упорядочиваем номера по их порядковым значениям, номера без порядка в конце.
            numbers.sortWith { a, b ->
                when {
                    a.order == b.order -> 0
                    a.order == null -> +1
                    b.order == null -> -1
                    else -> a.order!!.compareTo(b.order!!)
                }
            }

            // Destructuring takes the number from the first component and the type from the third,
            // ignoring the second.
            for ((number, _, type) in numbers) {
                if (number.isNullOrBlank()) continue

                if (type == "sip") {
                    val value = number.replaceFirst("sip:", "", false)
                    result.add(Pair(R.string.personal_phone_type_sip, value))
                } else {
                    // Every number that is not of type "sip" gets the OTHER label.
                    val phoneKind = PhoneKind.OTHER
                    result.add(
                        Pair(
                        phoneKind.resourceId,
                        number,
                    ))
                }
            }
        }
        result
    } catch (ex: Exception) {
        Log.e(
            "RosterContact.CollectNumbers",
            "exception: {$ex.message}",
            ex
        )
        result
    }.distinctBy { item ->
       item.second // Оставляем только уникальные номера
    }
}

/**
 * Produces one ROSTER item per collected number, all sharing the vcard's name and avatar; a vcard
 * without numbers gives an empty list.
 */
fun RosterContact.toViewModelList(vcard: Vcard): List<BaseContactListsAdapter.ViewModel> {
    val result = ArrayList<BaseContactListsAdapter.ViewModel>()

    vcard.collectNumbers().forEach { numberWithKind ->
        val (kindRes, number) = numberWithKind
        result.add(BaseContactListsAdapter.ViewModel(
            contactType = BaseContactListsAdapter.ViewModelContactType.ROSTER,
            account = account,
            name = vcard.displayName,
            avatar = vcard.avatarUri,
            filter = number.asSearchFilter(),
            number = number,
            numberResId = kindRes,
        ))
    }
    return result
}


/**
 * Получить список view model для контакта Mango Office
 */
fun PersonalContact.toViewModelList(): List<BaseContactListsAdapter.ViewModel> {
    val result = ArrayList<BaseContactListsAdapter.ViewModel>()

    phones?.asSequence()
        ?.map {
            // Phones are paired with their normalized filter so duplicates are removed by
            // normalized form, keeping the first raw value and its kind.
            Pair(it.value.asSearchFilter(), it)
        }
        ?.distinctBy { it.first } // только уникальные
        ?.forEach { numberWithKindRow ->
            val (searchFilter, numberWithKind) = numberWithKindRow
            result.add(BaseContactListsAdapter.ViewModel(
                contactType = BaseContactListsAdapter.ViewModelContactType.SHARED,
                account = account,
                name = name,
                avatar = avatarUri,
                filter = searchFilter,
                number = numberWithKind.value,
                numberResId = numberWithKind.kindAsPhone.resourceId,
            ))
        }

    // Sip ids are deduplicated by whole-entry equality, and their filter is the raw value, not the
    // normalized form used for phones.
    sipIds?.asSequence()
        ?.distinct()
        ?.forEach { sipNumberWithKind ->
            result.add(BaseContactListsAdapter.ViewModel(
                contactType = BaseContactListsAdapter.ViewModelContactType.SHARED,
                account = account,
                name = name,
                avatar = avatarUri,
                filter = sipNumberWithKind.value,
                number = sipNumberWithKind.value,
                numberResId = R.string.personal_phone_type_sip,
            ))
        }
    return result
}

/**
 * Builds the name followed by the phones (deduplicated by normalized form but written raw) and
 * then the sip ids. Example: name "Anna", phone "101", sip id "a@b" give "Anna¦101¦a@b".
 */
fun PersonalContact.toFilterString(): String {
    var result = name.toString()

    phones?.asSequence()
        ?.distinctBy { it.value.asSearchFilter() }
        ?.map { it.value }
        ?.toList()
        ?.also {
            if (it.isNotEmpty()) {
                result += "$FILTER_JOINER${TextUtils.join(FILTER_JOINER, it)}"
            }
        }

    sipIds?.distinct()
        ?.map { it.value }
        ?.also {
            if (it.isNotEmpty()) {
                result += "$FILTER_JOINER${TextUtils.join(FILTER_JOINER, it)}"
            }
        }

    return result
}


/**
 * Получить список view model для контакта из телефонной книги устройства
 */
fun DeviceContact.toViewModelList(): List<BaseContactListsAdapter.ViewModel> {
    // Unlike PersonalContact, nothing is deduplicated here, the avatar is always empty and sip ids
    // get a normalized filter.
    val result = ArrayList<BaseContactListsAdapter.ViewModel>()

    // Сохраняем все данные в списке
    phones?.forEach { numberWithKind ->
        result.add(BaseContactListsAdapter.ViewModel(
            contactType = BaseContactListsAdapter.ViewModelContactType.DEVICE,
            account = account,
            name = name,
            avatar = "",
            filter = numberWithKind.value.asSearchFilter(),
            number = numberWithKind.value,
            numberResId = numberWithKind.kindAsPhone.resourceId,
        ))
    }
    sipIds?.forEach { sipIdToKind ->
        result.add(BaseContactListsAdapter.ViewModel(
            contactType = BaseContactListsAdapter.ViewModelContactType.DEVICE,
            account = account,
            name = name,
            avatar = "",
            filter = sipIdToKind.value.asSearchFilter(),
            number = sipIdToKind.value,
            numberResId = R.string.personal_phone_type_sip,
        ))
    }
    return result
}

/**
 * Unlike PersonalContact.toFilterString, phone and sip values are joined without deduplication.
 */
fun DeviceContact.toFilterString(): String {
    var result = name.toString()

    this.phones.transformNotEmpty {
        result += FILTER_JOINER + TextUtils.join(FILTER_JOINER, it.map { v -> v.value })
    }
    this.sipIds.transformNotEmpty {
        result += FILTER_JOINER + TextUtils.join(FILTER_JOINER, it.map { v -> v.value })
    }
    return result
}


/**
 * A room becomes a single item labeled as an internal number; its avatar field holds the text form
 * of authStrategy and its filter is the raw number.
 */
fun ConferenceRoom.toViewModel(): BaseContactListsAdapter.ViewModel {
    return BaseContactListsAdapter.ViewModel(    // Преобразуем в элемент списка
        contactType = BaseContactListsAdapter.ViewModelContactType.ROOM,
        account = account,
        name = name,
        avatar = authStrategy.toString(),
        filter = number,
        number = number,
        numberResId = R.string.personal_phone_type_internal,
    )
}


fun AB.Contact.toViewModelList(): List<BaseContactListsAdapter.ViewModel> {
    val result = ArrayList<BaseContactListsAdapter.ViewModel>()

    // The name is split by spaces once and shared by every item of this contact.
    val fullName = FullName.fromStringBySpace(name)

    phones.forEach { numberWithType ->
        val numberResId = when (numberWithType.type) {
            ABPhoneType.SIP -> R.string.personal_phone_type_sip
            ABPhoneType.LANDLINE -> R.string.personal_phone_type_work
            ABPhoneType.MOBILE -> R.string.personal_phone_type_mobile
            else -> R.string.personal_phone_type_other
        }
        // Only empty phone strings are skipped; blank ones still produce an item.
        if (numberWithType.phone.isNotEmpty()) {
            result.add(
                BaseContactListsAdapter.ViewModel(
                    contactType = BaseContactListsAdapter.ViewModelContactType.AB,
                    account = account,
                    name = fullName,
                    avatar = avatar,
                    filter = numberWithType.phone.asSearchFilter(),
                    number = numberWithType.phone,
                    numberResId = numberResId,
                )
            )
        }
    }
    return result
}
