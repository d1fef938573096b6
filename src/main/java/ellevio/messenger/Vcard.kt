/*
 * Vcard holds a contact's type, raw name, avatar URI and optional JSON extra, and fixes its
 * displayName once at construction from the type. The extra is decoded on first use into
 * MangoUserInfo and cached. isAdmin, primarySipId and both phone list methods read through that
 * cache, so if decoding fails they give null or empty results. isChanged lets callers tell whether
 * an incoming card differs from a stored one.
 */
package ellevio.messenger

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import ellevio.serialization.json
import ellevio.singletons.Log
import ellevio.utils.asNormalizedPhone
import ellevio.utils.canCallGsm
import ellevio.utils.getPhoneForSmsOrFax

data class Vcard(
    val type: VcardType,
    val originalName: FullName,
    val avatarUri: String,
    val extra: JsonObject? = null,  // MangoUserInfo
) {
    // Что будем показывать в интерфейсе всем-всем
    val displayName: FullName = when (type) {
        // Runs during construction, so App.instance must already be available before any GUEST or
        // DELETED card is built.
        VcardType.GUEST -> fixGuestName(originalName)
        VcardType.DELETED -> FullName(
            App.instance.resources.getString(R.string.roster_user_removed, originalName.toString()))
        VcardType.ROSTER, VcardType.UNKNOWN, VcardType.CHAT -> originalName
    }

    // Изменилось ли имя, аватар или extra
    fun isChanged(other: Vcard): Boolean {
        // The card type is not compared, so a change of type alone reports no change. If both
        // extras are null, s1 and s2 are both null and the result is false.
        return when {
            avatarUri != other.avatarUri-> true
            originalName.firstName != other.originalName.firstName -> true
            originalName.lastName != other.originalName.lastName -> true
            (extra == null) xor (other.extra == null) -> true
            else -> {
                // Both extras are present here, and they are compared by their encoded JSON text.
                val s1 = extra?.let { json.encodeToString(extra) }
                val s2 = other.extra?.let { json.encodeToString(other.extra) }
                s1 != s2
            }
        }
    }

    // Расшкреба extra
    private var _mangoInfo: MangoUserInfo? = null
    /**
     * _mangoInfo is declared in the body, not the constructor, so copy() and equals ignore it, and
     * a copy starts with an empty cache while sharing the same extra instance.
     */
    val mangoInfo: MangoUserInfo?
        get() {
            if (_mangoInfo == null) {
                extra?.let { extra ->
                    try {
                        synchronized(extra) {
                            // The lock is the extra object itself, so cards that share one extra
                            // decode it one at a time. A failed decode leaves the cache null, so
                            // the next access tries again.
                            _mangoInfo = json.decodeFromJsonElement<MangoUserInfo>(extra)
                        }
                    } catch (e: Throwable) {
                        Log.e("Vcard.mangoInfo", e)
                    }
                }
            }
            return _mangoInfo
        }

    // Является ли админом аккаунта...
    val isAdmin: Boolean
        get() = mangoInfo?.general?.accessRole == "admin"

    // Главный сип ID
    val primarySipId: String?
        get() {
            try {
                // Sources are tried in priority order: telephony.extension, then the first
                // non-blank general.sipIds entry, then the lowest-ordered sip number. Only the
                // first "sip:" is stripped, so "sip:101" gives "101".
                val ui = mangoInfo ?: return null

                // telephony.extension
                var tmp = ui.telephony?.extension
                if (!tmp.isNullOrBlank()) {
                    return tmp.replaceFirst("sip:", "")
                }

                // general.sipIds
                ui.general.sipIds?.let { sipIds ->
                    for (d in sipIds) {
                        if (d.isNotBlank()) {
                            return d.replaceFirst("sip:", "")
                        }
                    }
                }

                // telephony.numbers
                ui.telephony?.numbers?.let { numbers ->
                    if (numbers.size > 0) {
                        // Номера без порядка идут в конец
                        numbers.sortWith(Comparator { n1, n2 ->
                            when {
                                // Sorts the cached list in place, which also changes the order
                                // later seen by the phone list methods. Orders [2, null, 1] become
                                // [1, 2, null].
                                n1.order == n2.order -> 0
                                n1.order == null -> 1
                                n2.order == null -> -1
                                else -> n1.order!!.compareTo(n2.order!!)
                            }
                        })
                        for (n in numbers) {
                            tmp = n.number
                            if (n.protocol == "sip" && !tmp.isNullOrBlank()) {
                                return n.number!!.replaceFirst("sip:", "")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception is logged and the getter falls through to null.
                Log.e("Vcard.primarySipId", e)
            }

            return null
        }

    // Список номеров телефонов, для которых можно посылать SMS, MMS и FAX
    fun phonesForSmsOrFax(): List<String> {
        val result = mutableListOf<String>()
        mangoInfo?.telephony?.numbers?.forEach { n ->
            val phone = n.number
            // SIP entries are skipped. A number for which getPhoneForSmsOrFax gives null is left
            // out.
            if (n.protocol != "sip" && !phone.isNullOrBlank())
                phone.getPhoneForSmsOrFax?.let {
                    // Duplicates are checked after conversion, so two spellings that convert to
                    // the same number appear once.
                    if (!result.contains(it))
                        result.add(it)
                }
        }
        return result
    }

    // Список номеров телефонов, на которые можно звонить сотовым клиентом
    // Телефон нормализуется.
    fun phonesForGsmCall(): List<String> {
        val result = mutableListOf<String>()
        mangoInfo?.telephony?.numbers?.forEach { n ->
            val phone = n.number
            if (n.protocol != "sip" && !phone.isNullOrBlank())
                // The number is normalized before the canCallGsm and duplicate checks, so
                // differently formatted copies collapse into one entry.
                phone.asNormalizedPhone.let {
                    if (it.canCallGsm() && !result.contains(it))
                        result.add(it)
                }
        }
        return result
    }

    // Implementation
    companion object {
        // Pre-constructed
        val UNKNOWN = Vcard(VcardType.UNKNOWN, FullName.UNKNOWN, "")
        /**
         * Differs from UNKNOWN only in its name.
         */
        val EMPTY = Vcard(VcardType.UNKNOWN, FullName.EMPTY, "")

        // Display name for Guest
        fun fixGuestName(originalName: FullName) = FullName(
            App.instance.resources.getString(R.string.guest_name, originalName.toString()))
    }
}

// Name checkers
fun FullName.isBlank(): Boolean = firstName.isBlank() && lastName.isNullOrBlank()
/**
 * True for null, or for a blank first name together with a null or blank last name.
 */
fun FullName?.isNullOrBlank(): Boolean = this == null || isBlank()
