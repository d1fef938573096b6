package ellevio.db

import ellevio.messenger.AggregatedContact
import ellevio.messenger.BaseContact
import ellevio.messenger.Company
import ellevio.messenger.ConferenceRoom
import ellevio.messenger.DeviceContact
import ellevio.messenger.FullName
import ellevio.messenger.MangoUserInfo
import ellevio.messenger.PersonalContact
import ellevio.messenger.Vcard
import ellevio.singletons.Log

/**
 * Splits at the first space only: "Ann Mary Lee" gives FullName("Ann", "Mary Lee"). "Ann " gives
 * FullName("Ann", null) because a blank remainder becomes null. Text with no space becomes a
 * single-part FullName.
 */
internal fun String.splitToFullName(): FullName {
    val pos = indexOf(' ')
    return if (pos != -1) {
        FullName(substring(0, pos), substring(pos + 1, length).ifBlank { null })
    } else {
        FullName(this)
    }
}

/**
 * Null and blank values never match, so an empty field cannot match whatever the key normalizes
 * to.
 */
private fun String?.looksLike(normalizedKeyNumber: String?): Boolean {
    return this != null &&
            !isBlank() &&
            AggregatedContact.normalizeNumberForFilter(this) == normalizedKeyNumber
}

/**
 * SIP ids are checked before the extension, and the first match wins. Department and position
 * default to "" and the company name is always empty.
 */
internal fun Vcard.filterBySipOrInternal(
    account: String?,
    keyNumber: String?,
    normalizedKeyNumber: String?,
    mangoInfo: MangoUserInfo
): AggregatedContact? {
    mangoInfo.general.sipIds?.let {
        if (it.isNotEmpty()) {
            for (sipId in it) {
                if (sipId.looksLike(normalizedKeyNumber)) {
                    return AggregatedContact(
                        false,
                        account,
                        AggregatedContact.AggregatedType.ROSTER,
                        displayName,
                        avatarUri,
                        AggregatedContact.AggregatedNumber(
                            sipId,
                            keyNumber,
                            AggregatedContact.AggregatedNumberType.SIP
                        ),
                        Company("", mangoInfo.general.department ?: "", mangoInfo.general.position ?: "")
                    )
                }
            }
        }
    }
    mangoInfo.telephony?.extension?.let { internalNum ->
        if (internalNum.looksLike(normalizedKeyNumber)) {
            return AggregatedContact(
                false,
                account,
                AggregatedContact.AggregatedType.ROSTER,
                displayName,
                avatarUri,
                AggregatedContact.AggregatedNumber(
                    internalNum,
                    keyNumber,
                    AggregatedContact.AggregatedNumberType.INTERNAL
                ),
                Company("", mangoInfo.general.department ?: "", mangoInfo.general.position ?: "")
            )
        }
    }
    return null
}

/**
 * Only numbers whose status is "on" can match. The first match in list order is returned as WORK.
 */
internal fun Vcard.filterByTelephony(
    account: String?,
    keyNumber: String?,
    normalizedKeyNumber: String?,
    mangoInfo: MangoUserInfo
): AggregatedContact? {
    val telephony = mangoInfo.telephony
    if (telephony?.numbers != null && telephony.numbers.isNotEmpty()) {
        for (phone in telephony.numbers) {
            val num = phone.number
            if (num != null && phone.status == "on" && num.looksLike(normalizedKeyNumber)) {
                return AggregatedContact(
                    false,
                    account,
                    AggregatedContact.AggregatedType.ROSTER,
                    displayName,
                    avatarUri,
                    AggregatedContact.AggregatedNumber(
                        num,
                        keyNumber,
                        AggregatedContact.AggregatedNumberType.WORK
                    ),
                    Company("", mangoInfo.general.department ?: "", mangoInfo.general.position ?: "")
                )
            }
        }
    }
    return null
}

/**
 * A room is matched by its single number, typed INTERNAL, and carries no company.
 */
private fun ConferenceRoom.filter(keyNumber: String?, normalizedKeyNumber: String?): AggregatedContact? {
    if (!number.looksLike(normalizedKeyNumber)) {
        return null
    }
    return AggregatedContact(
        false,
        account,
        AggregatedContact.AggregatedType.ROOM,
        name,
        authStrategy.toString(),
        AggregatedContact.AggregatedNumber(number, keyNumber, AggregatedContact.AggregatedNumberType.INTERNAL),
        null
    )
}

/**
 * Phones are checked before SIP ids, and the first match wins. A phone's number type comes from
 * its kind's resourceId through byOrdinal.
 */
private fun BaseContact.filter(
    type: AggregatedContact.AggregatedType,
    keyNumber: String?,
    normalizedKeyNumber: String?
): AggregatedContact? {
    phones?.let {
        for (num in it) {
            if (num.value.looksLike(normalizedKeyNumber)) {
                return AggregatedContact(
                    false,
                    account,
                    type,
                    name,
                    avatarUri,
                    AggregatedContact.AggregatedNumber(
                        num.value,
                        keyNumber,
                        AggregatedContact.AggregatedNumberType.byOrdinal(num.kindAsPhone.resourceId)
                    ),
                    company
                )
            }
        }
    }
    sipIds?.let {
        for (num in it) {
            if (num.value.looksLike(normalizedKeyNumber)) {
                return AggregatedContact(
                    false,
                    account,
                    type,
                    name,
                    avatarUri,
                    AggregatedContact.AggregatedNumber(num.value, keyNumber, AggregatedContact.AggregatedNumberType.SIP),
                    company
                )
            }
        }
    }
    return null
}

private fun PersonalContact.filter(keyNumber: String?, normalizedKeyNumber: String?): AggregatedContact? {
    return filter(AggregatedContact.AggregatedType.PERSONAL, keyNumber, normalizedKeyNumber)
}

private fun DeviceContact.filter(keyNumber: String?, normalizedKeyNumber: String?): AggregatedContact? {
    return filter(AggregatedContact.AggregatedType.DEVICE, keyNumber, normalizedKeyNumber)
}

/**
 * Adds normalized numbers to result. If the display name matches the tokens, every number
 * qualifies; otherwise only those whose normalized form contains query, ignoring case. A Vcard
 * without mangoInfo adds nothing.
 */
private fun Vcard.matchText(query: String, tokens: List<String>, result: MutableSet<String>) {
    val mangoInfo = mangoInfo ?: return
    val matchesName = displayName.matchTo(tokens)
    try {
        mangoInfo.general.sipIds?.let {
            for (sipId in it) {
                val normalizedSipId = AggregatedContact.normalizeNumberForFilter(sipId)
                if (matchesName || normalizedSipId.contains(query, true)) {
                    result.add(normalizedSipId)
                }
            }
        }
        mangoInfo.telephony?.let {
            it.extension?.let { internalNum ->
                if (internalNum.isNotBlank()) {
                    val normalized = AggregatedContact.normalizeNumberForFilter(internalNum)
                    if (matchesName || normalized.contains(query, true)) {
                        result.add(normalized)
                    }
                }
            }
            it.numbers?.let { list ->
                for (phone in list) {
                    val num = phone.number
                    // This uses the same "on" filter as filterByTelephony.
                    if (num != null && num.isNotBlank() && phone.status == "on") {
                        val normalizedMobile = AggregatedContact.normalizeNumberForFilter(num)
                        if (matchesName || normalizedMobile.contains(query, true)) {
                            result.add(normalizedMobile)
                        }
                    }
                }
            }
        }
    } catch (ex: Throwable) {
        Log.e("", "#Vcard.matchText exception: {$ex.message}", ex)
    }
}


/**
 * Adds the normalized room number if the name matches the tokens or the number contains query.
 */
private fun ConferenceRoom.matchText(query: String, tokens: List<String>, result: MutableSet<String>) {
    val normalizedNumber = AggregatedContact.normalizeNumberForFilter(number)
    if (name.matchTo(tokens) || normalizedNumber.contains(query, true)) {
        result.add(normalizedNumber)
    }
}

/**
 * Uses the same rule as the Vcard version, over phones and then SIP ids. result is a set, so
 * repeated numbers collapse.
 */
private fun BaseContact.matchText(query: String, tokens: List<String>, result: MutableSet<String>) {
    var matchesName = name.matchTo(tokens)
    phones?.let {
        for (num in it) {
            val normalizedMobile = AggregatedContact.normalizeNumberForFilter(num.value)
            if (matchesName || normalizedMobile.contains(query, true)) {
                result.add(normalizedMobile)
            }
        }
    }
    sipIds?.let {
        for (num in it) {
            val normalizedSipId = AggregatedContact.normalizeNumberForFilter(num.value)
            if (matchesName || normalizedSipId.contains(query, true)) {
                result.add(normalizedSipId)
            }
        }
    }
}
