/*
 * Gathers top-level helpers for the messenger app: classifying and normalizing phone and SIP
 * strings, building file names and paths, collection and map extensions, debug assertions,
 * styled-text spans, resource lookups, and opening cached files or URLs through intents. The phone
 * helpers chain together. The regexes decide what kind of string it is, removePhonePrefix strips a
 * scheme prefix, and asNormalizedPhoneNoCheck drops spacers and a leading plus. The Russian code
 * helpers and the PhoneNumberUtils formatting then work on that normalized result. The file
 * openers turn a path into a FileProvider URI and try a view intent before falling back to a share
 * or chooser intent. Shared state consists of the unique-int counter under its lock, the profiler
 * map, the shared UTC time formatter and the main-thread handler.
 */
package ellevio.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.Spanned
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.text.style.TextAppearanceSpan
import android.util.Patterns
import android.webkit.MimeTypeMap
import android.widget.TimePicker
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.pelmebex.talker.App
import com.pelmebex.talker.R

import java.io.File
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.BreakIterator
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock

import kotlin.math.max
import kotlin.math.min
import kotlin.reflect.KClass

import ellevio.config
import ellevio.settings
import ellevio.api.mySipDomain
import ellevio.config.BuildType
import ellevio.db.FileTransfer
import ellevio.messenger.ChatOptions
import ellevio.messenger.ChatType
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.FileBasedMessage
import ellevio.messenger.FileTransferService
import ellevio.messenger.myAccountDomain
import ellevio.singletons.Clock
import ellevio.singletons.Log

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.getInstance

/**
 * Scheme-like prefixes that removePhonePrefix strips. These two stay private, while the sip and
 * tel prefixes are public.
 */
private const val PREFIX_conf = "conf:"
private const val PREFIX_fmc = "fmc:"

const val PREFIX_sip = "sip:"
const val PREFIX_tel = "tel:"

private const val PREFIX_DELIM = ':'

const val EMPTY_STRING = ""

private const val CHAR_AT = '@'
private const val CHAR_PLUS = "+"
private const val CHAR_7 = '7'
private const val CHAR_8 = '8'
private const val CHAR_ANY = '*'
private const val CHAR_HASH = '#'


/**
 * Characters treated as separators inside phone numbers, among them dot, space, hyphen and both
 * parentheses. It is spliced into regex character classes, so the hyphen is escaped.
 */
private const val patternSpacers = ". \u00A0\\-\u05BE\u1806\u2010\u2011\u2012\u2013\u2014\u2015\uFE58\uFE63\uFF0D)("

private val regexWhitespaceAndPunct = "[\\s\\p{P}]+".toRegex()

private val regexContainsLetters: Regex = "(\\p{L})+".toRegex()
/**
 * Matches a whole string made of plus, digits, spacers and the dial characters '*', '#', ',' and
 * ';'. An '@' never matches, so SIP addresses fail here.
 */
private val regexPhoneNumbers = ("([+\\d$patternSpacers*#,;])+").toRegex()
/**
 * One or more digits, then '@' and at least one more character, such as a numeric SIP user at a
 * host.
 */
private val regexSipPhoneNumber = "\\d+@.+".toRegex()
private val regexPhoneSpacers = ("([$patternSpacers])").toRegex()
private val regexFileSystemReservedChars = Regex("([<>:\"/\\|?*])")

/**
 * Same as regexPhoneNumbers but without '*' and '#'. USSD-style codes are therefore rejected by
 * the internal-number and SMS/fax checks.
 */
private val regexPhoneNotUSSD = ("([+\\d$patternSpacers,;])+").toRegex()

/**
 * The platform email pattern, reused to validate SIP addresses of the form user@host.
 */
private val regexSIP = Patterns.EMAIL_ADDRESS.toRegex()

/**
 * Guards nextUniqueInt, so concurrent callers of generateUniqueInt never get the same value from
 * one pass of the counter.
 */
private val uniqueIntGeneratorLock = Any()
private var nextUniqueInt = 1

fun Context?.isInternetAvailable(): Boolean {
    // A null receiver gives false. Otherwise the answer comes from the injected
    // ConnectivityMonitor, and the context itself is not consulted.
    return this?.let { Injekt.getInstance<ConnectivityMonitor>().isConnected() } ?: false
}

/**
 * ConnectException is a subclass of SocketException, so the SocketException check alone would also
 * catch it. SocketTimeoutException and UnknownHostException are not SocketExceptions and need
 * their own checks.
 */
fun Throwable.isNetworkFailure(): Boolean =
    this is UnknownHostException ||
    this is ConnectException ||
    this is SocketTimeoutException ||
    this is SocketException

/**
 * Adds every action in order and returns the same filter, so it can be chained where the filter is
 * built.
 */
inline fun IntentFilter.withActions(vararg actions: String?): IntentFilter {
    @Suppress("LoopToCallChain")
    for (action in actions) {
        addAction(action)
    }
    return this
}

/**
 * Parses an unsigned decimal from fromIndex to the end of the string. Sign characters are rejected
 * as non-digits. Example: "id42" with fromIndex 2 gives 0*10+4=4, then 4*10+2=42.
 */
inline fun String.parseLong(fromIndex: Int): Long {
    if (fromIndex >= length) {
        throw NumberFormatException("$fromIndex is out of bounds, <$this>")
    }
    var result = 0L
    for (i in fromIndex..length - 1) {
        // Subtracting '0' maps '0'..'9' to 0..9. Any other character falls outside that range and
        // triggers the exception below.
        val digit = (get(i) - '0').toLong()
        if (digit < 0 || digit > 9) {
            throw NumberFormatException("<$this, $fromIndex, $i> is not a valid number")
        }
        result = (result * 10) + digit
    }
    return result
}

inline fun String?.nullsafeCompare(other: String?): Int {
    // Null is compared as the empty string, so null and "" compare as equal, and null sorts before
    // any non-empty string.
    return (this ?: EMPTY_STRING).compareTo(other ?: EMPTY_STRING)
}

inline fun CharSequence?.isNotNullOrBlank() = this != null && !isBlank()

inline fun CharSequence?.isNotNullOrEmpty() = this != null && isNotEmpty()

inline fun String.removePrefix(oldValue: String, ignoreCase: Boolean = false): String =
    if (startsWith(oldValue, ignoreCase)) substring(oldValue.length) else this

/**
 * Every token must appear somewhere in the receiver, in any order. An empty token list returns
 * true.
 */
fun String.containsAll(tokens: List<String>, ignoreCase: Boolean = false): Boolean {
    @Suppress("LoopToCallChain")
    for (token in tokens) {
        if (!contains(token, ignoreCase)) {
            return false
        }
    }
    return true
}

/**
 * Splits on runs of whitespace and punctuation. A leading separator yields an empty first token,
 * which containsAll counts as present in any string.
 */
fun String.splitSearchTokens(): List<String> = split(regexWhitespaceAndPunct)

fun String.isPhoneNumber(): Boolean =  length > 0 && regexPhoneNumbers.matches(this)

/**
 * An internal extension has 1 to 5 characters once spacers and a leading plus are removed.
 * Example: "12-34" normalizes to "1234" (length 4), so it is internal. "*100#" fails the regex
 * because '*' and '#' are excluded.
 */
fun String.isPhoneNumberInternal(): Boolean {
    if (length > 0 && regexPhoneNotUSSD.matches(this)) {
        val normalized = asNormalizedPhoneNoCheck()
        return normalized.length in 1..5
    }
    return false
}

/**
 * For a string ending in mySipDomain, the scheme prefix and the domain are removed, and the
 * remainder counts if it is a short number or contains any letter. Other strings go straight to
 * the short-number check.
 */
fun String.isPhoneNumberInternalOrSip(): Boolean {
    if (isEmpty()) return false
    else if (this.endsWith(mySipDomain)) {
        val sipNum = removePhonePrefix().removeSuffix(mySipDomain)
        return sipNum.isPhoneNumberInternal() || sipNum.containsLetters
    } else {
        return this.isPhoneNumberInternal()
    }
}

val String.containsLetters: Boolean get() = regexContainsLetters.containsMatchIn(this)

/**
 * Rejects addresses whose user part begins with "000", the same prefix the display helpers leave
 * unformatted.
 */
fun String.isSipPhoneNumber(): Boolean =
    !this.startsWith("000") && regexSipPhoneNumber.matches(this)

fun String.isSipNumber(): Boolean = contains("@") && regexSIP.matches(this)

fun String.isEmail(): Boolean = length > 0 && contains("@") && regexSIP.matches(this)

/**
 * Uses the literal "conf:" rather than PREFIX_conf. Both hold the same text.
 */
fun String.isRoomNumber(): Boolean = this.startsWith("conf:")

fun String.isPhoneForSmsOrFax(): Boolean = getPhoneForSmsOrFax != null

/**
 * Returns a normalized number only when both the raw and the normalized string are longer than 5
 * characters. Example: "+7 (900) 123" is 12 raw characters and normalizes to "7900123" (7), so it
 * is returned. "12-34-5" normalizes to "12345" (5), so it gives null.
 */
val String.getPhoneForSmsOrFax: String?
    get() = when {
        length <= 5 -> null
        !regexPhoneNotUSSD.matches(this) -> null
        else -> this.asNormalizedPhoneNoCheck().takeIf { it.length > 5}
    }

fun String.isPhoneForUSSD(): Boolean {
    // A USSD code must pass the general phone pattern and also contain '*' or '#'. Example:
    // "*100#" gives true, while "+79001234567" gives false.
    return isPhoneNumber() && ( contains(CHAR_ANY) || contains(CHAR_HASH) )
}

/**
 * Removes every spacer first and only then a single leading plus. Example: "+7 (900) 123-45-67"
 * becomes "79001234567". Nothing here checks that the string is a phone number.
 */
fun String.asNormalizedPhoneNoCheck(): String {
    val phone = this.replace(regexPhoneSpacers, EMPTY_STRING)
    val hasPlus = phone.startsWith(CHAR_PLUS)
    return if (hasPlus) phone.substring(1) else phone
}

val String.asNormalizedPhone: String get() = if (isPhoneNumber()) asNormalizedPhoneNoCheck() else this

/**
 * Only 11-character strings starting with '8' change. "89001234567" becomes "79001234567", and any
 * other input is returned unchanged.
 */
val String.asNormalizedRussianPhoneCode7: String
    get() = if (length == 11 && this[0] == CHAR_8) CHAR_7 + substring(1) else this

val String.asNormalizedRussianPhoneCode8: String
    get() = if (length == 11 && this[0] == CHAR_7) CHAR_8 + substring(1) else this

/**
 * "79001234567" becomes the 10-digit "9001234567". Other lengths or leading digits pass through as
 * they are.
 */
val String.asNormalizedRussianPhoneCodeNoPrefix: String
    get() = if (length == 11 && this[0] == CHAR_7) substring(1) else this

/**
 * Each entry is tested against the raw value and, when it is non-empty, against the normalized
 * phone filter. The first hit returns true, and a null list returns false.
 */
fun List<String>?.searchableContains(value: String, normalizedPhoneFilter: String, ignoreCase: Boolean): Boolean {
    this?.forEach {
        if (it.contains(value, ignoreCase)) return true
        if (normalizedPhoneFilter.isNotEmpty() && it.contains(normalizedPhoneFilter, ignoreCase)) return true
    }
    return false
}

/**
 * Blank input is skipped and non-phone text is added as it is. A phone is stored in normalized
 * form, with the '8' variant before the '7' variant when they differ. Example: "8 (900) 123-45-67"
 * adds "89001234567" and then "79001234567".
 */
fun MutableList<String>.addPhone(phone: String) {
    when {
        phone.isBlank() -> Unit
        !phone.isPhoneNumber() -> add(phone)
        else -> {
            val code7 = phone.asNormalizedPhoneNoCheck().asNormalizedRussianPhoneCode7
            val code8 = code7.asNormalizedRussianPhoneCode8
            if (code8 != code7) {
                add(code8)
            }
            add(code7)
        }
    }
}

private fun formatNumber(normalizedPhone: String): String {
    // PhoneNumberUtils returns null when it cannot format, so the normalized digits are used
    // unchanged in that case.
    return PhoneNumberUtils.formatNumber(normalizedPhone, "RU") ?: normalizedPhone
}

/**
 * Input with a leading plus is formatted as "+digits". An unprefixed 11-digit number starting with
 * '7' also gets a plus in front of the formatted result. Example: "79001234567" is formatted and
 * prefixed with "+", while "89001234567" is formatted without one.
 */
private fun String.getAsFormattedPhoneNoCheck(): String {
    val checkedPhone = if (this.startsWith("+")) "+${asNormalizedPhoneNoCheck()}" else asNormalizedPhoneNoCheck()
    return if(checkedPhone.startsWith('7') && checkedPhone.length == 11) "+${formatNumber(checkedPhone)}" else formatNumber(checkedPhone)
}

val String.asFormattedPhone: String get() = if (isPhoneNumber()) getAsFormattedPhoneNoCheck() else this

/**
 * Strips any known prefix and formats the part before '@'. If that part starts with "000" or is
 * not a phone number, the stripped string is returned whole, domain included. Example:
 * "sip:79001234567@host" shows the formatted number with a plus.
 */
fun String.somethingToDisplayNumber(): String {
    val phone = removePhonePrefix()
    val phonePart = phone.substringBefore(CHAR_AT)
    return when {
        phonePart.startsWith("000") || !phonePart.isPhoneNumber() -> phone
        else -> phonePart.getAsFormattedPhoneNoCheck()
    }
}

/**
 * Unlike somethingToDisplayNumber, only the sip: and tel: prefixes are stripped here, so "fmc:" or
 * "conf:" stay in the result when no phone part is found.
 */
fun String.receiverNumberToDisplayNumber(): String {
    val phone = this.run {
        when {
            startsWith(PREFIX_sip) || startsWith(PREFIX_tel) -> substringAfter(':')
            else -> this
        }
    }
    val phonePart = phone.substringBefore(CHAR_AT)
    return when {
        phonePart.startsWith("000") || !phonePart.isPhoneNumber() -> phone
        else -> phonePart.getAsFormattedPhoneNoCheck()
    }
}

/**
 * Strings that end in the user's own account domain are only logged through throwInDebug and still
 * processed. The result is the normalized phone if one is found, otherwise the input with its
 * prefix removed.
 */
fun String.extractNormalizedPhoneOrSip(): String {
    val accountSip = myAccountDomain

    if (accountSip.isNotEmpty() && this.endsWith(accountSip)) {
        throwInDebug("Попытка использования account/chatId как номера телефона: ${this}")
    }
    return findPhone ?: removePhonePrefix()
}

/**
 * Requires an '@'. A bare phone number without a domain gives null here, while findPhone accepts
 * it.
 */
val String.extractNormalizedPhoneFromSip: String?
    get() {
        val phone = removePhonePrefix()
        return when {
            phone.startsWith("000") -> null
            !phone.contains(CHAR_AT) -> null
            else -> phone.substringBefore(CHAR_AT).takeIf { it.isPhoneNumber() }?.asNormalizedPhoneNoCheck()
        }
    }

val String.findPhone: String?
    get() {
        val phone = removePhonePrefix()
        return when {
            phone.contains(CHAR_AT) && !phone.startsWith("000") ->
                phone.substringBefore(CHAR_AT).takeIf { it.isPhoneNumber() }?.asNormalizedPhoneNoCheck()
            phone.isPhoneNumber() -> phone.asNormalizedPhoneNoCheck()
            else -> null
        }
    }

/**
 * substringAfter(':') cuts at the first colon only. For example, "conf:room:1" becomes "room:1".
 */
fun String.removePhonePrefix(): String =
    if (startsWith(PREFIX_sip)
        || startsWith(PREFIX_tel)
        || startsWith(PREFIX_fmc)
        || startsWith(PREFIX_conf))
    {
        substringAfter(':')
    } else {
        this
    }

fun String.removeSipTelPrefix(): String =
    if (startsWith(PREFIX_sip) || startsWith(PREFIX_tel)) {
        substringAfter(':')
    } else {
        this
    }

/**
 * Walks back from the end and stops at the first dot or path separator, so a dot inside a
 * directory name is never used as the extension point. Example: "dir/photo.jpg" with "_1" gives
 * "dir/photo_1.jpg", while "dir.v2/readme" gives "dir.v2/readme_1.".
 */
fun String.addSuffixBeforeExtension(suffix: String): String {
    var i = length - 1
    while (i >= 0) {
        val c = this[i]
        if (c == '.' || c == '/' || c == '\\') {    // if there is a dot, then it is definitely placed correctly
            break
        }
        --i
    }
    return if (i >= 0 && this[i] == '.') {
        substring(0, i) + suffix + substring(i)
    } else {
        // Downloads are cached under names made here, so a name without an extension keeps the
        // trailing dot that its cached file already carries.
        this + suffix + "."
    }
}

/**
 * Inserts the prefix right after the last '/' or '\', or at the start when there is none. Example:
 * "a/b.txt" with "x_" gives "a/x_b.txt".
 */
fun String.addPrefixBeforeFilename(prefix: String): String {
    var i = length - 1
    while (i >= 0) {
        val c = this[i]
        if (c == '/' || c == '\\') {
            break
        }
        --i
    }
    return if (i >= 0) {
        val iFile = i + 1
        substring(0, iFile) + prefix + substring(iFile)
    } else {
        prefix + this
    }
}

/**
 * When the name is too long and its extension is shorter than limit-2, the name part is cut to
 * limit characters and the extension is reattached. Otherwise the whole string is cut to limit.
 * Reserved characters then become '_'. Example: with limit 10, "abcdefghijkl.txt" becomes
 * "abcdefghij.txt".
 */
fun String.toSafeFilename(limit: Int = 127): String {
    var result = this
    if (result.length > limit) {
        val extension = result.substringAfterLast('.', "")
        result = if (extension.isNotEmpty() && extension.length < limit - 2) {
            val filenameWoExt = result.substring(0, result.length - extension.length - 1)
            filenameWoExt.substring(0, min(filenameWoExt.length, max(0, limit))) +
                "." + extension
        } else {
            result.substring(0, min(result.length, max(0, limit)))
        }
    }
    result = result.replace(regexFileSystemReservedChars, "_")
    return result
}

fun String.plusPathComponent(component: String): String =
    if (this.endsWith(File.separatorChar)){
        "$this$component"
    } else {
        "$this${File.separatorChar}$component"
    }

fun CharSequence?.filenameFromLabel(mimeType: String?): String {
    // Only the listed image types get an extension. Any other or null mime type leaves the name as
    // it is.
    val extension = when (mimeType) {
        "image/jpeg" -> arrayOf(".jpeg", ".jpg")
        "image/gif" -> arrayOf(".gif")
        "image/jpg" -> arrayOf(".jpeg", ".jpg")
        "image/png" -> arrayOf(".png")
        else -> null
    }

    // a blank label falls back to a timestamp
    val filenameNoExt = if (this != null && isNotBlank()) {
        // toSafeFilename never returns null, so the timestamp fallback below only applies to a
        // null or blank label.
        toString().toSafeFilename()
    } else {
        null
    } ?: Clock.timeStampForFileName()

    return if (extension.isNullOrEmpty()) {
        filenameNoExt
    } else {
        // The suffix match ignores case, so "cat.JPG" labeled image/jpeg is kept as it is, while
        // "cat" becomes "cat.jpeg".
        if (extension.any { filenameNoExt.endsWith(it, true) }) filenameNoExt else filenameNoExt + extension.first()
    }
}

/**
 * Produces 32 lowercase hex digits with no dashes. Each 64-bit half is zero-padded to 16 digits,
 * because toHexString drops leading zeros.
 */
fun randomCleanUUID(): String {
    return UUID.randomUUID().let { uuid ->
        buildString(36) {
            java.lang.Long.toHexString(uuid.mostSignificantBits).let { lsbs ->
                if (lsbs.length < 16) repeat(16 - lsbs.length) { append('0') }
                append(lsbs)
            }
            java.lang.Long.toHexString(uuid.leastSignificantBits).let { msbs ->
                if (msbs.length < 16) repeat(16 - msbs.length) { append('0') }
                append(msbs)
            }
        }
    }
}

/**
 * Returns the key of the first entry in iteration order whose value equals the argument, or null
 * when none does.
 */
fun <K, V> Map<K, V>.keyByValue(value: V): K? {
    @Suppress("LoopToCallChain")
    for (entry in entries) {
        if (value == entry.value) {
            return entry.key
        }
    }
    return null
}

fun <K, V> Map<K, V>.firstOrNull(predicate: (K, V) -> Boolean): Map.Entry<K, V>? {
    @Suppress("LoopToCallChain")
    for (entry in entries) {
        if (predicate(entry.key, entry.value)) {
            return entry
        }
    }
    return null
}

/**
 * Collects into a LinkedHashMap, so the result keeps the receiver's iteration order.
 */
inline fun <K, V1, V2> Map<K, V1>.mapValues(transform: (V1) -> V2): Map<K, V2> {
    return LinkedHashMap<K, V2>().also { mapped ->
        for (entry in this) {
            mapped[entry.key] = transform(entry.value)
        }
    }
}

/**
 * Comparison is by identity. A mutator that returns the very same instance leaves the slot
 * untouched, null removes the element, and any other object replaces it through the iterator, so
 * no index shifting is needed.
 */
fun <T: Any> MutableList<T>.mapInPlace(mutator: (T) -> T?) {
    val it = listIterator()
    while (it.hasNext()) {
        val old = it.next()
        val new = mutator(old)
        if (old !== new) { // если нет изменений, то обновлять не нужно
            if (new == null) {
                it.remove()
            } else {
                it.set(new)
            }
        }
    }
}

/**
 * Follows the same rule as the list version. The same instance keeps the entry, null removes it
 * through the iterator, and anything else is written with setValue.
 */
inline fun <K, V: Any> MutableMap<K, V>.mapInPlace(mutator: (K, V) -> V?) {
    val it = iterator()
    while (it.hasNext()) {
        val iEntry = it.next()
        val iEntryValue = iEntry.value
        val newValue = mutator(iEntry.key, iEntryValue)
        if (newValue !== iEntryValue) {
            if (newValue == null) {
                it.remove()
            } else {
                iEntry.setValue(newValue)
            }
        }
    }
}

/**
 * Returns the previous value for the key in either branch. A null value therefore removes the
 * entry instead of storing null.
 */
inline fun <K, V> MutableMap<K, V>.putOrRemove(key: K, value: V?): V? {
    return if (value != null) {
        put(key, value)
    } else {
        remove(key)
    }
}

/**
 * Returns the same array instance, cast, only when every element passes 'is T'. For a non-null T,
 * a null element fails that check. Returns null for non-arrays.
 */
inline fun <reified T> Any?.asTypedArray(): Array<T>? {
    @Suppress("UNCHECKED_CAST")
    val anyArray = (this as? Array<*>) ?: return null
    for (element in anyArray) {
        if (element !is T) {
            return null
        }
    }
    return anyArray as Array<T>
}

/**
 * Unlike asTypedArray, mismatching elements are dropped instead of failing the whole array. The
 * result is a new array that may be empty.
 */
inline fun <reified T: Any> Any?.asArrayOfNonnulls(): Array<T>? {
    val anyArray = (this as? Array<*>) ?: return null
    val typedList = mutableListOf<T>()
    anyArray.forEach {
        if (it is T) {
            typedList.add(it)
        }
    }
    return typedList.toTypedArray()
}

/**
 * A start index outside 0 until size gives -1, including on an empty list, rather than throwing.
 */
inline fun <T> List<T>.indexOfFirst(startIndex: Int, predicate: (T) -> Boolean): Int =
    if (startIndex >= 0 && startIndex < size) {
        (startIndex until size).firstOrNull({ predicate(get(it)) }) ?: -1
    } else {
        -1
    }

inline fun <T> List<T>.indexOfFirst(
    startIndex: Int,
    notFoundIndex: Int,
    predicate: (T) -> Boolean
): Int =
    if (startIndex >= 0 && startIndex < size) {
        (startIndex until size).firstOrNull({ predicate(get(it)) }) ?: notFoundIndex
    } else {
        notFoundIndex
    }

/**
 * A null array gives -1, the same as no match.
 */
inline fun <T> Array<T>?.indexOfFirst(predicate: (T) -> Boolean): Int {
    this ?: return -1

    for (index in this.indices) {
        if (predicate(this[index])) return index
    }
    return -1
}

// проверяет, что список пуст или содержит один единственный элемент, удовлетворяющий условию matchTo
fun <T> List<T>?.isEmptyOrMatchTo(matchTo: (T) -> Boolean): Boolean = this == null || this.isEmpty() || (this.size == 1 && matchTo(this[0]))

fun <T> List<T>?.isNullOrEmpty(): Boolean = (this == null || this.isEmpty())

/**
 * Collects the selected keys into a HashSet, so duplicate keys collapse and order is not kept.
 */
inline fun <T, K> Array<T>.setBy(selector: (T) -> K): Set<K> {
    val destination = hashSetOf<K>()
    for (item in this) {
        val key = selector(item)
        destination.add(key)
    }
    return destination
}

inline fun <T, K> List<T>.setBy(selector: (T) -> K): Set<K> {
    val destination = hashSetOf<K>()
    for (item in this) {
        val key = selector(item)
        destination.add(key)
    }
    return destination
}

/**
 * Keeps the first element for each key, in the receiver's order, and returns a new mutable list.
 */
fun <T, K> Iterable<T>.mutableDistinctBy(selector: (T) -> K): MutableList<T> {
    val set = hashSetOf<K>()
    val destination = mutableListOf<T>()
    for (e in this) {
        val key = selector(e)
        if (set.add(key)) destination.add(e)
    }
    return destination
}

/**
 * Removes at most one entry per call, taking the first in iteration order, which for an
 * insertion-ordered map is the oldest. A map two over maxCount ends up one over.
 */
fun <K, V> MutableMap<K, V>.limitEntries(maxCount: Int) {
    if (size > maxCount) {
        remove(entries.first().key)
    }
}

/**
 * The value is added only when the condition holds. The same collection is returned for chaining.
 */
fun <T, C : MutableCollection<in T>> C.addIf(condition: Boolean, value: T): C {
    if (condition) {
        add(value)
    }
    return this
}

/**
 * Never mutates the receiver. It copies and then appends, and a null receiver yields a one-element
 * list.
 */
fun <T> List<T>?.newListByAppending(value: T): List<T> {
    return if (this != null) {
        toMutableList().also { it.add(value) }
    } else {
        listOf(value)
    }
}

/**
 * Replacing through set during the for-each does not change the list's size, and the loop returns
 * right away, so iteration never continues after the write. With no match, the value is appended.
 */
fun <T> MutableList<T>.replaceFirstOrAppend(value: T, predicate: (T)->Boolean) {
    var i = 0
    for (item in this) {
        if (predicate(item)) {
            set(i, value)
            return
        }
        ++i
    }
    add(value)
}

fun <T> MutableList<T>.replaceFirst(value: T, predicate: (T)->Boolean) {
    var i = 0
    for (item in this) {
        if (predicate(item)) {
            set(i, value)
            return
        }
        ++i
    }
}

fun <T, C: Collection<T>> C?.takeIfNotEmpty(): C? = this?.takeIf { it.isNotEmpty()  }

fun <T1, T2, C: Map<T1, T2>> C.takeIfNotEmpty(): C? = this.takeIf { it.isNotEmpty() }


fun String?.takeIfNotEmpty(): String? = this?.takeIf { it.isNotEmpty() }

inline fun String?.ifNullOrEmpty(defaultValue: () -> String): String = if (isNullOrEmpty()) defaultValue() else this


@Suppress("unused")
fun joinNonNull(separator: CharSequence = ", ", vararg items: String?): String {
    val builder = StringBuilder()
    for (item in items) {
        if (item != null) {
            if (builder.isNotEmpty()) {
                builder.append(separator)
            }
            builder.append(item)
        }
    }
    return builder.toString()
}

/**
 * An ArrayList receiver is returned as the same instance, so changes to the result also change the
 * original list.
 */
fun <T> List<T>.toArrayList(): ArrayList<T> {
    return if (this is ArrayList) {
        this
    } else {
        ArrayList(this)
    }
}

@Suppress("NOTHING_TO_INLINE")
inline fun <T> ArrayList<T>.push(value: T): Boolean = add(value)

/**
 * Removes from the end, mirroring push, and gives null on an empty list instead of throwing.
 */
fun <T> ArrayList<T>.pop(): T? {
    return if (size > 0) removeAt(size - 1) else null
}

/**
 * Pre-sizes ArrayList receivers once, so the adds in the loop do not grow the backing array
 * repeatedly.
 */
fun <T> MutableList<T>.addAll(items: Array<T>) {
    if (this is ArrayList) {
        ensureCapacity(size + items.size)
    }
    for (item in items) {
        add(item)
    }
}

/**
 * toIndex is clamped to size, but fromIndex is not. The subList view is copied before clear()
 * removes that range from the receiver. Example: on [a,b,c,d], cutRange(1, 10) returns [b,c,d] and
 * leaves [a].
 */
fun <T> MutableList<T>.cutRange(fromIndex: Int, toIndex: Int): List<T> {
    return subList(fromIndex, min(toIndex, size)).let {
        val elements = it.toList()
        it.clear()
        elements
    }
}


/**
 * Removes every match through the iterator and reports whether anything was removed.
 */
inline fun <T> MutableList<T>.removeAll(predicate: (T) -> Boolean): Boolean {
    var result = false
    with(listIterator()) {
        while (hasNext()) {
            if (predicate(next())) {
                remove()
                result = true
            }
        }
    }
    return result
}

/**
 * The iterator only supplies elements. Removal is done by index, and the method returns
 * immediately, so the iterator is not used after the list changes.
 */
fun <T> MutableList<T>.removeFirst(predicate: (T) -> Boolean): T? {
    val it = iterator()
    @Suppress("LoopToCallChain")
    for (i in 0..lastIndex) {
        val element = it.next()
        if (predicate(element)) {
            removeAt(i)
            return element
        }
    }
    return null
}

/**
 * Removes only the last equal element. For example, [a,b,a] becomes [a,b].
 */
fun <T> MutableList<T>.removeLastOccurrence(value: T): Boolean {
    val i = lastIndexOf(value)
    if (i == -1) {
        return false
    }
    removeAt(i)
    return true
}

fun <T> MutableList<T>.swap(index1: Int, index2: Int) {
    val temp = this[index2]
    this[index2] = this[index1]
    this[index1] = temp
}

fun <T> MutableList<T>.prepareToAdd(increaseAmount: Int) {
    if (this is ArrayList) {
        ensureCapacity(this.size + increaseAmount)
    }
}

fun <T> Iterable<T>.contains(predicate: (T) -> Boolean): Boolean {
    @Suppress("LoopToCallChain")
    for (element in this) {
        if (predicate(element)) {
            return true
        }
    }
    return false
}

/**
 * Returns null for an empty iterable. On ties the first minimum seen is kept, because only a
 * strictly smaller value replaces it.
 */
fun <T, R : Comparable<in R>> Iterable<T>.minValue(selector: (T) -> R): R? {
    val iterator = iterator()
    if (!iterator.hasNext()) return null
    var minValue = selector(iterator.next())
    while (iterator.hasNext()) {
        val v = selector(iterator.next())
        if (minValue.compareTo(v) > 0) minValue = v
    }
    return minValue
}

/**
 * Returns null for an empty iterable. Only a strictly greater value replaces the current maximum.
 */
fun <T, R : Comparable<in R>> Iterable<T>.maxValue(selector: (T) -> R): R? {
    val iterator = iterator()
    if (!iterator.hasNext()) return null
    var maxValue = selector(iterator.next())
    while (iterator.hasNext()) {
        val v = selector(iterator.next())
        if (maxValue.compareTo(v) < 0) maxValue = v
    }
    return maxValue
}

/**
 * Returns the same array when it is already within the limit, and a copy of the first limit
 * elements otherwise.
 */
fun <T> Array<T>.applyCountLimit(limit: Int): Array<T> {
    if (size <= limit) {
        return this
    } else {
        return copyOfRange(0, limit)
    }
}

fun <T> List<T>.containsIndex(index: Int): Boolean {
    return index >= 0 && index < this.size
}

fun Long.nullIfZero() = if (this != 0L) this else null

fun String?.nullIfEmpty() = if (this == null || this.isEmpty()) null else this

fun String?.nullIfBlank() = if (this == null || this.isBlank()) null else this

fun String?.defaultIfNull(default:()-> String): String {
    return this ?: default()
}

/**
 * Runs the block on the receiver only when the condition holds. The receiver is returned either
 * way.
 */
inline fun <T> T.applyIf(condition: Boolean, block: T.() -> Unit): T  =
    if (condition) {
        apply(block)
        this
    } else {
        this
    }

inline fun <T> T.alsoIf(condition: Boolean, block: (T) -> Unit): T  =
    if (condition) {
        also(block)
        this
    } else {
        this
    }

/**
 * Unlike applyIf, the block's result replaces the receiver when the condition holds.
 */
inline fun <T> T.letIf(condition: Boolean, block: T.() -> T): T =
    if (condition) {
        let(block)
    } else {
        this
    }


/**
 * Only runs when the showBreakAsserts dev flag is set. The exception is thrown and caught at once,
 * so execution always continues; a debugger set to stop on thrown exceptions halts here.
 */
fun breakInDebug() {
    if (BuildType.devFeatures.logs.showBreakAsserts) {
        try {
            throw DebugBreakException()
        } catch (e: Exception) {
            // ignore
        }
    }
}

/**
 * The message lambda is evaluated only when the assertion fails. The log entry includes the
 * current stack trace before the optional debug break.
 */
fun assertInDebug(value: Boolean, lazyMessage: () -> Any = { "" }) {
    if (!value) {
        val message = lazyMessage().toString()
        Log.wtf("assert", message + "\n" + currentStackTrace)
        breakInDebug()
    }
}

fun <T> assertInDebugWithDefault(o: T, value: Boolean = false): T =
    o.also {
        if (!value) {
            Log.wtf("assert", currentStackTrace)
            breakInDebug()
        }
    }

/**
 * Same logging as assertInDebug, but it never calls breakInDebug.
 */
fun checkInDebug(value: Boolean, lazyMessage: () -> Any) {
    if (!value) {
        val message = lazyMessage().toString()
        Log.wtf("check", message + "\n" + currentStackTrace)
    }
}

fun checkInDebug(value: Boolean) {
    if (!value) {
        Log.wtf("check", currentStackTrace)
    }
}

/**
 * A new DebugBreakException is created here, so the trace it builds starts with this getter's own
 * frames.
 */
val currentStackTrace: String
    get() {
        return DebugBreakException().getStackTraceString()
    }

/**
 * Writes one stack frame per line. The throwable's message and cause are not included.
 */
fun Throwable.getStackTraceString(): String {
    val sb = StringBuilder()
    for (e in stackTrace) {
        sb.append(e.toString()).append("\n")
    }
    return sb.toString()
}

/**
 * Any Exception from the validator is logged under the reified type's class name, and the default
 * is returned. Errors other than Exception still propagate.
 */
inline fun <reified T: Any> validateWithDefault(defaultValue: T, validator: () -> T): T {
    return try {
        validator()
    } catch (e: Exception) {
        Log.w(T::class.java.name, e)
        BuildType.devFeatures.logs.showValidationExceptions
        defaultValue
    }
}

inline fun <reified T: Any> validateWithNullDefault(validator: () -> T): T? {
    return try {
        validator()
    } catch (e: Exception) {
        Log.w(T::class.java.name, e)
        BuildType.devFeatures.logs.showValidationExceptions
        null
    }
}

/**
 * The separator goes in only when the builder already has content, so no leading separator is
 * written.
 */
fun SpannableStringBuilder.appendWithSeparator(separator: CharSequence, text: CharSequence): SpannableStringBuilder
{
    if (this.isNotEmpty()) {
        append(separator)
    }
    return append(text)
}

/**
 * Empty text adds no span, because a span over zero characters would be useless. The span covers
 * exactly the newly appended characters.
 */
fun SpannableStringBuilder.appendSpanned(text: CharSequence, what: Any, flags: Int): SpannableStringBuilder
{
    if (text.isNotEmpty()) {
        val start = length
        append(text)
        setSpan(what, start, length, flags)
    }
    return this
}

fun SpannableStringBuilder.appendSpanned(text: CharSequence, isBold: Boolean, isItalic: Boolean = false): SpannableStringBuilder
{
    // BOLD and ITALIC are distinct bit values whose sum equals BOLD_ITALIC. With both flags off,
    // no StyleSpan is set.
    var style = if (isBold) Typeface.BOLD else 0
    if (text.isNotEmpty()) {
        val start = length
        append(text)
        if (isItalic) {
            style += Typeface.ITALIC
        }
        if (style != 0) {
            setSpan(StyleSpan(style), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
    return this
}

fun SpannableStringBuilder.appendStyled(context: Context, text: CharSequence, appearance: Int): SpannableStringBuilder
{
    if (text.isNotEmpty()) {
        val start = length
        append(text)
        setSpan(TextAppearanceSpan(context, appearance), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return this
}

fun SpannableStringBuilder.appendStyled(context: Context, text: Int, appearance: Int): SpannableStringBuilder
{
    return appendStyled(context, context.resources.getText(text), appearance)
}

/**
 * The search ignores case. The next search starts one character after the previous match, so
 * overlapping matches are styled too. Example: "aa" in "aaa" spans positions 0–2 and 1–3.
 */
fun SpannableStringBuilder.highlightBold(word: String, color: Int)
{
    if (word.isNotBlank()) {
        var index = indexOf(word, 0, true)
        while (index != -1) {
            setSpan(StyleSpan(Typeface.BOLD), index, index + word.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(color), index, index + word.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            index = indexOf(word, index + 1, true)
        }
    }
}

fun SpannableStringBuilder.highlightBoldWords(text: String, color: Int)
{
    if (text.isNotBlank()) {
        // Splits on single spaces only. Empty pieces from repeated spaces are skipped by the
        // isNotBlank check inside highlightBold.
        text.split(' ').forEach { word ->
            highlightBold(word, color)
        }
    }
}

fun SpannableStringBuilder.insertImageSpan(where: Int, imageSpan: ImageSpan): SpannableStringBuilder
{
    // Inserts a one-character space as a placeholder and attaches the image span to exactly that
    // character.
    insert(where, " ").setSpan(imageSpan, where, where + 1,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return this
}

fun SpannableStringBuilder.appendImageSpan(imageSpan: ImageSpan): SpannableStringBuilder
{
    return insertImageSpan(this.length, imageSpan)
}

fun Editable.appendSpanned(text: CharSequence, what: Any, flags: Int): Editable
{
    if (text.isNotEmpty()) {
        val start = length
        append(text)
        setSpan(what, start, length, flags)
    }
    return this
}

fun CharSequence.setColor(@ColorInt color: Int): SpannableStringBuilder {
    // When the receiver is a SpannableString, its existing foreground color spans are removed from
    // the receiver itself. In every case the result is a new builder with a single color span over
    // the whole text.
    val spanned = this as? SpannableString ?: return toColoredText(color)
    spanned.getSpans(0, length, ForegroundColorSpan::class.java).forEach {
        spanned.removeSpan(it)
    }
    return toColoredText(color)
}

@get:ColorInt
val Int.colorValue: Int
    get() {
        // The return inside the inline lambda leaves the getter directly. Any failure, such as an
        // unknown resource id, is logged and gives 0.
        return suppressExceptions(0) {
            return ContextCompat.getColor(App.instance, this)
        }
    }

val Int.stringValue: String
    get() {
        return suppressExceptions("") {
            return App.resources.getString(this)
        }
    }

val Int.dimenValue: Float
    get() {
        return suppressExceptions(0f) {
            return App.resources.getDimension(this)
        }
    }

fun CharSequence.toColoredText(@ColorInt color: Int) = SpannableStringBuilder().appendSpanned(this, ForegroundColorSpan(color), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

fun CharSequence.toStyledText(context: Context, appearance: Int): SpannableStringBuilder = SpannableStringBuilder().appendSpanned(this, TextAppearanceSpan(context, appearance), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

fun CharSequence.toBoldText(): SpannableStringBuilder = SpannableStringBuilder().appendSpanned(this, StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

fun CharSequence.toItalicText(): SpannableStringBuilder = SpannableStringBuilder().appendSpanned(this, StyleSpan(Typeface.ITALIC), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

/**
 * Returns the same instance when it is already a builder, so later edits change that original
 * builder.
 */
fun CharSequence.toSpannableStringBuilder(): SpannableStringBuilder = this as? SpannableStringBuilder ?: SpannableStringBuilder(this)

fun createImageFile(): File? {
    return try {
        // File.createTempFile inserts a generated number between the prefix and the suffix, so two
        // calls in the same second still get distinct files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HH-mm-ss").format(Date())
        val imageFileName = "img_$timeStamp"
        val storageDir = File(FileTransfer.buildCacheDirPath("Images"))
        // The return value is not checked. If the directory cannot be created, createTempFile
        // throws and the function returns null.
        storageDir.mkdirs()

        val image = File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            storageDir      /* directory */
        )
        image
    } catch (e: Exception) {
        Log.e("#createImageFile", e)
        null
    }
}

/**
 * The same steps as createImageFile, except that failures return null without being logged.
 */
fun createPhotoImageFile(): File? {
    return try {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HH-mm-ss").format(Date())
        val imageFileName = "img_$timeStamp"
        val storageDir = File(FileTransfer.buildCacheDirPath("Images"))
        storageDir.mkdirs()

        val image = File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            storageDir      /* directory */
        )
        image
    } catch (e: Exception) {
        null
    }
}

/**
 * Works like createImageFile, but with a "video_" prefix, a ".mp4" suffix and the Video cache
 * directory.
 */
fun createVideoFile(): File? {
    return try {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HH-mm-ss").format(Date())
        val imageFileName = "video_$timeStamp"
        val storageDir = File(FileTransfer.buildCacheDirPath("Video"))
        storageDir.mkdirs()

        val video = File.createTempFile(
            imageFileName, /* prefix */
            ".mp4", /* suffix */
            storageDir      /* directory */
        )
        video
    } catch (e: Exception) {
        null
    }
}

/**
 * Reads the media DATA column to get a filesystem path. A null cursor or any failure is logged and
 * gives null, and the finally block always closes the cursor.
 */
fun absoluteFileFromUri(context: Context, uri: Uri): File? {
    var cursor: Cursor? = null
    return try {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        cursor = context.contentResolver.query(uri,  projection, null, null, null)
        checkNotNull(cursor)
        val column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
        if (column_index > -1) {
            cursor.moveToFirst()
            File(cursor.getString(column_index)).absoluteFile
        } else {
            null
        }
    } catch (e: Throwable) {
        android.util.Log.e("Utils", "#absoluteFileFromUri", e)
        null
    } finally {
        cursor?.close()
    }
}

fun String.truncate(lengthLimit: Int): String = if (this.length <= lengthLimit) this else substring(0, lengthLimit)

fun String.truncateWithEllipsis(desiredLength: Int): String {
    // Truncates only when the string is at least two characters longer than desiredLength.
    // Example: "Hello world" with 5 gives preceding(6)=5 and returns "Hello…". The grapheme
    // boundary keeps a multi-char symbol from being split.
    if (desiredLength + 1 < length && desiredLength + 1 >= 1) { // a character to place ellipsis
        val it = BreakIterator.getCharacterInstance()
        it.setText(this)
        val firstTrailing = it.preceding(desiredLength + 1)
        // preceding returns 0 when no earlier boundary exists, so the cut falls back to
        // desiredLength+1.
        val index = if (firstTrailing > 0) firstTrailing else desiredLength + 1
        return substring(0, index) + '\u2026'
    }
    return this
}

/**
 * A backslash is dropped and the character after it is kept literally. A trailing lone backslash
 * ends the output. Example: "a\:b" gives "a:b", and "\\" gives "\".
 */
fun String.unescapeSimpleSlash(): String {
    if (!contains('\\')) {
        return this
    }
    val sb = StringBuilder()
    val iterator = iterator()
    while (iterator.hasNext()) {
        val it = iterator.nextChar()
        val ch =
            if (it == '\\') {
                if (iterator.hasNext()) {
                    iterator.nextChar()
                } else {
                    break
                }
            } else {
                it
            }
        sb.append(ch)
    }
    return sb.toString()
}

fun generateUniqueInt(): Int {
    synchronized(uniqueIntGeneratorLock) {
        // Wraps back to 1 before reaching Int.MAX_VALUE, so the returned values stay positive and
        // the increment never overflows.
        if (nextUniqueInt > (Int.MAX_VALUE - 5)) {
            nextUniqueInt = 1
        }
        return nextUniqueInt++
    }
}

@JvmName("openUrlWithBrowserOf")
fun Context.openUrlWithBrowser(url: String) = openUrlWithBrowser(this, url)

fun openUrlWithBrowser(context: Context, url: String) {
    try {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url).normalizeScheme()))
        } catch (ex: Exception) {
            if (url.contains("://")) {
                throw ex;
            } else {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://$url")))
            }
        }
    } catch (e: Throwable) {
        Toast.makeText(context,
            "No application can handle this request. Please install a webbrowser", Toast.LENGTH_LONG)
            .show()
        e.printStackTrace()
    }
}

const val defaultMime = "*/*"

fun getMimeFromFileName(fileName: String): String = MimeTypeMap.getSingleton()
    .getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase(Locale.US)) ?: defaultMime

/**
 * Returns null when the path has no separator at all, rather than treating the whole string as a
 * file name.
 */
fun String.fileNameFromPathName(): String? {
    val sep = File.separator
    val iFile = lastIndexOf(sep)
    return if (iFile == -1) null else substring(iFile + sep.length, length)
}

fun openFile(activity: Activity, fileService: FileTransferService, message: FileBasedMessage) {
    doOpenFile(activity, fileService, message) { activity.startActivity(it) }
}

fun openFile(fragment: FragmentWithResult, fileService: FileTransferService, message: FileBasedMessage) {
    fragment.context?.also { context ->
        doOpenFile(context, fileService, message) { fragment.startActivity(it) }
    }
}

/**
 * Opens the cached copy of a message attachment. If no cached file exists, the function only logs.
 * The display name comes from the message, falling back to the file name. ACTION_VIEW is tried
 * first, except for the APK mime type. If it throws, an ACTION_SEND share intent with the same URI
 * is started instead.
 */
private fun doOpenFile(
    context: Context,
    fileService: FileTransferService,
    message: FileBasedMessage,
    startActivity: (Intent) -> Unit
) {
    try {
        val fileTransferInfo = fileService.statusForFileAttachment(message)
        val cachedPathName = fileTransferInfo.cachedPathName
        if (cachedPathName != null && File(cachedPathName).exists()) {
            val file = File(cachedPathName)
            // The name given to the receiving app is sanitized, while the mime type is still
            // derived from the cached file's own extension.
            val fileName = (message.data.name.takeIfNotEmpty() ?: file.name).toSafeFilename()

            val mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(file.extension.lowercase(Locale.US))
            val fileMime = mime ?: defaultMime
            val uri = file.toFileProviderUri(context, fileName)

            Log.p("OpenFile", "mime: $fileMime, '$file'.toFileProviderUri = '$uri'")

            if (fileMime != "application/vnd.android.package-archive") {
                try {
                    val actionViewIntent = Intent(Intent.ACTION_VIEW)
                    actionViewIntent.setDataAndType(uri, fileMime)
                    // The FileProvider URI is only readable by the target app when this grant flag
                    // is present.
                    actionViewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    startActivity(actionViewIntent)
                    return
                } catch (e: Throwable) {
                    Log.e("OpenFile", "#doOpenFile ACTION_VIEW failed - ${e::class.java.name} ${e.message}")
                }
            }

            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = fileMime
            shareIntent.putExtra(Intent.EXTRA_TEXT, fileName)
            shareIntent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("*/*", "text/plain"))
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            startActivity(shareIntent)
        } else {
            Log.e("OpenFile", "#doOpenFile file not exists")
        }
    } catch (e: Throwable) {
        Log.e("OpenFile", "#doOpenFile ACTION_SEND failed - ${e::class.java.name} ${e.message}")
    }
}

fun openFile(activity: Activity, pathName: String, name: String?) {
    openFileImpl(activity, pathName, name)
}

fun openFile(fragment: FragmentWithResult, pathName: String, name: String?) {
    openFileImpl(fragment, pathName, name)
}

/**
 * Accepts either a FragmentWithResult or an Activity. A fragment with no context makes the call
 * return silently, and any other type throws. Any failure after that point is caught and logged.
 */
private fun openFileImpl(activityOrFragment: Any, pathName: String, name: String?) {
    val context = when (activityOrFragment) {
        is FragmentWithResult -> activityOrFragment.context ?: return
        is Activity -> activityOrFragment as Context
        else -> throw IllegalArgumentException("activityOrFragment is not an activity or a fragment")
    }

    try {
        val file = File(pathName)
        val fileName = (name.takeIfNotEmpty() ?: file.name).toSafeFilename()

        val mime = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(file.extension.lowercase(Locale.US))
        val fileMime = mime ?: defaultMime
        val uri = file.toFileProviderUri(context, fileName)

        Log.p("OpenFile", "mime: $fileMime, '$file'.toFileProviderUri = '$uri'")

        val viewIntent = Intent(Intent.ACTION_VIEW)
        viewIntent.setDataAndType(uri, fileMime)
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        if (fileMime != "application/vnd.android.package-archive") {
            try {
                // The view intent is started directly only if some activity resolves it. Otherwise
                // the code falls through to the chooser below.
                if (context.packageManager.resolveActivity(viewIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivityFor(activityOrFragment, viewIntent)
                    return
                }
            } catch (e: Throwable) {
                Log.e("OpenFile", "#doOpenFile1 failed - ${e::class.java.name} ${e.message}")
            }

            viewIntent.setDataAndType(uri, defaultMime) // trying with default mime...
        }

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = fileMime
        shareIntent.putExtra(Intent.EXTRA_TEXT, fileName)
        shareIntent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(defaultMime, "text/plain"))
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // The chooser shows the view targets and adds the share intent as an extra initial option.
        val chooserIntent = Intent.createChooser(viewIntent, context.resources.getString(R.string.action_open))
        // Add the share Intent to the ChooserIntent
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(shareIntent))

        startActivityFor(activityOrFragment, chooserIntent)
    } catch (e: Throwable) {
        Log.e("OpenFile", "#doOpenFile failed - ${e::class.java.name} ${e.message}")
    }
}

private fun startActivityFor(activityOrFragment: Any, intent: Intent) {
    when (activityOrFragment) {
        is FragmentWithResult -> activityOrFragment.startActivity(intent)
        is Activity -> activityOrFragment.startActivity(intent)
        else -> throw IllegalArgumentException("activityOrFragment is not an activity or a fragment")
    }
}

// Compatible method for TimePicker's hour
val TimePicker.compatHour: Int
    get() = hour

// Compatible method for TimePicker's minute
val TimePicker.compatMinute: Int
    get() = minute

/**
 * Only ParseException is caught. A null value returns null without calling parse.
 */
fun DateFormat.parseOrNull(value: String?): Date? {
    value ?: return null
    return try {
        parse(value)
    } catch (e: ParseException) {
        null
    }
}

fun DateFormat.parseToMillis(value: String?, defaultValue: Long): Long {
    // runCatching catches any exception, and checkNotNull turns a null parse result into a
    // failure, so both cases give defaultValue.
    return value?.runCatching { checkNotNull(parse(this)).time }?.getOrNull() ?: defaultValue
}

fun String?.millisecFromTimeValue(defaultValue: Long?): Long? {
    // Parses "HH:mm:ss.SSS" in UTC, so the result counts from midnight. Example: "00:01:30.500"
    // gives 90500. Null or unparsable input gives defaultValue.
    return this?.runCatching { checkNotNull(fmtMs.parse(this)).time }?.getOrNull() ?: defaultValue
}

/**
 * The authority is the package name plus ".provider". It has to match the provider declared for
 * the app, or getUriForFile throws. displayName defaults to the file's own name.
 */
fun File.toFileProviderUri(context: Context, displayName: String? = null): Uri =
    FileProvider.getUriForFile(
        context,
        "${context.applicationContext.packageName}.provider",
        this,
        displayName ?: name
    )

private val fmtMs = SimpleDateFormat("HH:mm:ss.SSS").apply{ timeZone = TimeZone.getTimeZone("UTC") }

/**
 * Created once at class load and bound to the main looper. Posted work runs on the UI thread.
 */
val uiHandler = Handler(Looper.getMainLooper())

/**
 * Unlock is in finally, so the lock is released even when the block throws.
 */
inline fun <R> ReentrantLock.synchronized_(block: () -> R): R {
    this.lock()
    try {
        return block()
    } finally {
        this.unlock()
    }
}

/**
 * Keys and values are appended through their string forms without encoding. Example: endpoint "ep"
 * with {a=1, b=x} gives "ep?a=1&b=x". An empty map returns the endpoint unchanged.
 */
fun buildUri(endpoint: String, parameters: Map<String, Any>): String {
    val uri = StringBuilder(endpoint)
    if (parameters.isNotEmpty()) {
        uri.append("?")
    }
    parameters.forEach {
        uri.append("${it.key}=${it.value}&")
    }
    if (parameters.isNotEmpty()) {
        uri.delete(uri.length - 1, uri.length) // remove last &
    }
    return uri.toString()
}

fun String.withFileUriPrefix(): String = "file://${this}"

fun File.withFileUriPrefix(): Uri = Uri.parse(path.withFileUriPrefix())

/**
 * Failures from the check or the delete are logged and swallowed. The delete result is not
 * reported.
 */
fun File.safeDelete() {
    try {
        if (exists()) delete()
    } catch (e: Throwable) {
        Log.e("Utils", "#File.safeDelete", e)
    }
}

/**
 * For content URIs the provider's display name is used. If there is no content scheme, no row, or
 * an error, the last path segment is returned, which may be null.
 */
fun Uri.getFileName(context: Context): String? {
    try {
        if (scheme == "content") {
            context.contentResolver.query(this, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            }
        }
    } catch (e: Throwable) {
        Log.e("Utils", "#Uri.getFileName", e)
    }
    return lastPathSegment
}

/**
 * The lookup order is the provider's MIME_TYPE column, then a guess from the file name, then
 * "application/octet-stream". Any exception also gives the octet-stream value.
 */
fun Uri.getMimeType(context: Context): String {
    try {
        if (scheme == "content") {
            context.contentResolver.query(this, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val mimeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
                    if (mimeIndex != -1) {
                        return cursor.getString(mimeIndex)
                    }
                }
            }
        }
        // Alternative: Derive MIME type from file name
        return getFileName(context)?.let { getMimeFromFileName(it) } ?: "application/octet-stream"
    } catch (e: Throwable) {
        Log.e("Utils", "#Uri.getMimeType", e)
        return "application/octet-stream"
    }
}

/**
 * The receiver is used as a data-source path. Missing or unparsable duration metadata, or any
 * failure, gives 0. The retriever is always released in finally, and errors from that release are
 * logged separately.
 */
val String.fileDuration: Long
    get() {
        var duration: Long = 0
        val metaRetriever = MediaMetadataRetriever()
        try {
            metaRetriever.setDataSource(this)

            val retrievedDuration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            if (retrievedDuration != null) {
                duration = retrievedDuration
            }
        } catch (e: Throwable) {
            Log.e("Utils", "#getFileDuration exception: ${e.message}", e)
        } finally {
            try {
                metaRetriever.release()
            } catch (e: Throwable) {
                Log.e("Utils", "#getFileDuration release exception: ${e.message}", e)
            }
        }
        return duration
    }

/**
 * Reports true when the telephony service is missing or the call throws. Only an explicit
 * PHONE_TYPE_NONE makes it false.
 */
fun isDevicePhoneAvailable(): Boolean = try {
    // из документации TelephonyManager.getPhoneType()
    (App.instance.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.let {
        it.phoneType != TelephonyManager.PHONE_TYPE_NONE
    } ?: true
} catch (t: Throwable) {
    true
}

@JvmName("canCallGsmOf")
fun String.canCallGsm(): Boolean = canCallGsm(this)

/**
 * Requires a telephony-capable device and a phone-pattern number that is not a short internal
 * extension. For example, "101" is internal, so it gives false.
 */
fun canCallGsm(number: String): Boolean {
    return isDevicePhoneAvailable() && number.isPhoneNumber() && !number.isPhoneNumberInternal()
}

/**
 * Video needs the local SIP setting and both server toggles.
 */
fun supportsVideo(): Boolean = settings.appSettings.sip.enableVideo && config.serverToggles.hasVideoOption && config.serverToggles.useVkCalls

/**
 * A non-null disableVideoCall option overrides the per-type default. The when covers each ChatType
 * listed, and channels, external, web and support chats default to no video.
 */
fun supportsVideoInChat(chatType: ChatType, chatOptions: ChatOptions): Boolean = if (!supportsVideo()) {
    false
} else chatOptions.disableVideoCall?.let {
    !it
} ?: when (chatType) {
    ChatType.OPEN_CHANNEL -> false
    ChatType.CLOSED_CHANNEL -> false
    ChatType.THREAD -> true
    ChatType.VKS_THREAD -> true
    ChatType.GROUP_CHAT -> true
    ChatType.PRIVATE_CHAT -> true
    ChatType.EXTERNAL_CHAT -> false
    ChatType.WEB_CHAT -> false
    ChatType.SUPPORT_TICKET -> false
}

fun Long.toDate() = Date(this)

/**
 * Keyed by profiler name. stopProfiler reads an entry but never removes it, so a later start with
 * the same name overwrites the earlier one.
 */
val profilerData = mutableMapOf<String, Long>()

fun startProfiler(name: String) {
    if (BuildType.devFeatures.logs.enableProfiler) {
        profilerData[name] = System.currentTimeMillis()
    }
}

/**
 * Prints -1 when no start time was recorded for the name. The output goes to stdout, not through
 * Log.
 */
fun stopProfiler(name: String) {
    if (BuildType.devFeatures.logs.enableProfiler) {
        val startTime = profilerData[name]
        val elapsed = startTime?.run {
            System.currentTimeMillis() - startTime
        } ?: -1
        println("CLOCK: $name = $elapsed ms")
    }
}

val Any.identityHash: Int get() = System.identityHashCode(this)

/**
 * Formats as the simple class name, then '@', then the identity hash in hex. The hash stays the
 * same for the object's lifetime even if hashCode is overridden.
 */
val Any.objectSimpleIdentity: String get() = "${this::class.java.simpleName}@${Integer.toHexString(this.identityHash)}"

/**
 * Catches every Throwable, Errors included, logs it, and returns the default. The inline lambda
 * lets callers return directly from the enclosing function.
 */
inline fun <T> suppressExceptions(defaultValue: T, action: () -> T): T =
    try {
        action()
    } catch (e: Throwable) {
        Log.e("Utils.suppress", e)
        defaultValue
    }

/**
 * The log tag comes from the receiver's class, and the failure is swallowed with nothing returned.
 */
inline fun <T: Any> T.suppressExceptions(action: () -> Unit) {
    try {
        action()
    } catch (e: Throwable) {
        Log.e(this::class.getNameTag(), e)
    }
}


/**
 * Keeps the text after the last dot and drops a trailing "$Companion". Example:
 * "a.b.Foo$Companion" gives "Foo", and "a.b.Outer$Inner" gives "Outer$Inner".
 */
fun <T: Any> KClass<T>.getNameTag(): String = java.name.substringAfterLast('.').removeSuffix("\$Companion")

/**
 * Despite the name, it only logs at wtf level and may trigger the debug break. Nothing is thrown
 * to the caller.
 */
fun throwInDebug(message: String) {
    Log.wtf("assert", message + "\n" + currentStackTrace)
    breakInDebug()
}

fun Throwable.throwInDebug() {
}

fun Boolean.asFlag(flag: Int): Int {
    return if (this) flag else 0
}

fun Boolean.asFlag(flag: Long): Long {
    return if (this) flag else 0
}


fun Boolean.asText(`true`: String, `false`: String): String {
    return if (this) `true` else `false`
}

/**
 * The first product is Int arithmetic and only the last factor is Long. Example: 3.GB = 3*1048576
 * = 3145728, then times 1024L gives 3221225472.
 */
inline val Int.GB: Long get() = this * (1024 * 1024) * 1024L
inline val Int.KB: Long get() = 1024L * this
/**
 * this*1024 is computed as Int, and the final *1024L widens the result to Long.
 */
inline val Int.MB: Long get() = this * 1024 * 1024L

/**
 * True only when every bit of flag is set in the receiver. A zero flag always gives true.
 */
fun Int.hasFlag(flag: Int): Boolean {
    return (this and flag) == flag
}

fun Long.hasFlag(flag: Long): Boolean {
    return (this and flag) == flag
}

fun Any.ignoreResult() {
}

/**
 * Clamps the value into the range from lowerLimit to upperLimit, checking the upper bound first.
 */
fun Float.limit(lowerLimit: Float, upperLimit: Float) = if (this > upperLimit) upperLimit else (if (this < lowerLimit) lowerLimit else this)

fun Int.limit(lowerLimit: Int, upperLimit: Int) = if (this > upperLimit) upperLimit else (if (this < lowerLimit) lowerLimit else this)

fun Int.limitMax(upperLimit: Int) = if (this > upperLimit) upperLimit else this

fun Int.limitMin(lowerLimit: Int) = if (this < lowerLimit) lowerLimit else this

/**
 * Treats the low 32 bits as an unsigned word and rotates them left. Example: 0x80000001 rotated by
 * 1 gives (0x100000002 masked to 0x2) or (0x80000001 ushr 31 = 0x1), which is 0x3.
 */
inline fun rotateLeft32(value: Long, distance: Int) = (value shl distance) and 0xffff_ffffL or ((value ushr(32 - distance)) and 0xffff_ffffL)
