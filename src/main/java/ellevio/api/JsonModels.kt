/*
 * Extension helpers that turn nullable JSON model values into display-ready values: avatar paths
 * get a server base prefix, balances become locale currency strings, statuses fall back to
 * Status.EMPTY, and mention lists are compared element by element. The functions share no state.
 */
package ellevio.api

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

import ellevio.messenger.Status
import ellevio.messenger.TextMessage
import ellevio.serverApi
import ellevio.singletons.Log

/**
 * Null, empty, or values containing "://" give "", so only relative paths are prefixed; "a.png"
 * becomes URI_AVATAR_BASE + "a.png".
 */
fun String?.toAvatarUri(): String =
        if (this.isNullOrEmpty() || this.contains("://")) ""
        else serverApi.URI_AVATAR_BASE + this

/**
 * Unlike toAvatarUri, a value containing "://" is returned unchanged, and null gives "".
 */
fun String?.toPersonalAvatarUri(): String =
        if ((this?.length ?: 0) > 0 && !this!!.contains("://")) serverApi.URI_PERSONAL_AVATAR_BASE + this
        else this ?: ""

fun JsonBalance?.toReadableString(): String {
    if (this == null) return ""
    return try {
        (NumberFormat.getCurrencyInstance(Locale.getDefault()))
                .apply { currency = Currency.getInstance(this@toReadableString.currency?.uppercase(Locale.getDefault()) ?: "RUB") }
                .format(this.value ?: 0.0)
    } catch (ex: Exception) {
        // An unknown currency code makes Currency.getInstance throw, which ends here and returns
        // "".
        Log.e("JsonBalance", "#toString exception: ${ex.message}")
        ""
    }
}

fun JsonStatus?.toStatus(): Status {
    return this?.toStatus() ?: Status.EMPTY
}

fun List<TextMessage.MentionAttribute>?.sameMentions(list: List<TextMessage.MentionAttribute>?): Boolean {
    if(list == this) return true
    if (list == null && this == null) return true
    // Lists with different sizes differ, so the index loop below cannot go out of range.
    if (list?.size != this?.size) return false
    if (list == null || this == null) return false
    list.forEachIndexed { index, mentionAttr ->
        if (mentionAttr.account != this[index].account) return false
        if (mentionAttr.position != this[index].position) return false
        if (mentionAttr.length != this[index].length) return false
    }
    return true
}
