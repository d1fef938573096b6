/*
 * Chooses avatar colors and initials for contacts. Both color functions hash the account string
 * with the same rotate-and-add loop and take the remainder as an index into a fixed palette.
 * Normal accounts use a 35-entry palette and anonymous ones a 9-entry palette. Empty or unsaved
 * server accounts get a single grey. lettersForName takes the leading emoji or character of the
 * first and last names through an emoji parser and uppercases them.
 */
package ellevio.ui.avatar

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder

import com.pelmebex.talker.App
import com.rockerhieu.emojicon.EmojiBuilder
import com.rockerhieu.emojicon.EmojiSpan

import java.util.Locale

import ellevio.messenger.BaseContact
import ellevio.messenger.FullName

object MaterialAvatar {
    /**
     * MaterialAvatarDrawable derives the text size from its bounds for any negative size, and
     * DEFAULT_LETTER_SIZE carries the same value.
     */
    const val AUTO_LETTER_SIZE = -1f
    @JvmField
    val DEFAULT_LETTER_COLOR = Color.WHITE
    @JvmField
    val DEFAULT_LETTER_FONT = Typeface.create("sans-serif", Typeface.NORMAL)!!
    @JvmField
    val DEFAULT_LETTER_SIZE = -1f

    private val materialAvatarColors = longArrayOf(
        0xfffdaac7,
        0xff8ff289,
        0xffffd27a,
        0xffedbbff,
        0xffa6ebff,

        0xff94eddb,
        0xffbbbdff,
        0xffc7ed7b,
        0xffe6be6d,
        0xff7be4ed,

        0xffd5a8e6,
        0xff8bcdff,
        0xff73c2ff,
        0xff87a3ff,
        0xfffc9090,

        0xff6ff19e,
        0xffffa461,
        0xff83d4c4,
        0xfffc7777,
        0xffab88ff,

        0xffa1b7ff,
        0xff3acaae,
        0xffa8aae6,
        0xff73e1ff,
        0xffe4e677,

        0xfffc90b6,
        0xff80d979,
        0xff81e6a6,
        0xffcfed94,
        0xffe3e660,

        0xffffb27a,
        0xffbda1ff,
        0xfff0c268,
        0xff7fbbea,
        0xffe88383)

    private val materialAvatarAnonymColors = longArrayOf(
        0xff3acaae,
        0xfffc90b6,
        0xff73c2ff,
        0xffab88ff,
        0xff80d979,

        0xfffc7777,
        0xff87a3ff,
        0xffffa461,
        0xffe88383
    )

    fun colorForAccount(account: String): Int {
        if (account.isEmpty() || BaseContact.isNotSavedServerContact(account)) {
            return 0xffd6d6d6.toInt()
        }

        // rotates the 32-bit hash left by 3 bits and adds the next character
        var hash = 537926017L
        for (element in account) {
            // Both parts are masked to 32 bits before the add, so the hash stays non-negative and
            // the remainder below is always a valid index. For "a", 537926017 rotates to 8440841,
            // plus 97 gives 8440938, and 8440938 % 35 gives 23.
            hash = (hash ushr 29 and 0xffffffffL or (hash shl 3 and 0xffffffffL)) + element.toLong()
        }

        return hash
            .let {
                materialAvatarColors[(it % materialAvatarColors.size.toLong()).toInt()]
            }
            .toInt()
    }

    fun colorForAnonymAccount(account: String): Int {
        if (account.isEmpty() || BaseContact.isNotSavedServerContact(account)) {
            return 0xffd6d6d6.toInt()
        }

        // rotates the 32-bit hash left by 3 bits and adds the next character
        var hash = 537926017L
        for (element in account) {
            // This is the same hash as colorForAccount. For "a", 8440938 % 9 gives index 0.
            hash = (hash ushr 29 and 0xffffffffL or (hash shl 3 and 0xffffffffL)) + element.toLong()
        }

        return hash
            .let {
                materialAvatarAnonymColors[(it % materialAvatarAnonymColors.size.toLong()).toInt()]
            }
            .toInt()
    }

    private fun getFirstEmoji(text: String): String? {
        try {
            if (text.length == 0) return null
            val spannable = SpannableStringBuilder(text)
            val num = 12
            // Only the first 20 characters are scanned for emoji.
            val max = Math.min(20, text.length)
            EmojiBuilder.addEmojis(App.instance, spannable, num, 0, 0, max)
            val emojis = spannable.getSpans(0, max, EmojiSpan::class.java)

            // The first emoji span is used, so an emoji made of several chars is returned whole
            // rather than cut to its first char.
            emojis.firstOrNull()?.also { emoji ->
                val start = spannable.getSpanStart(emoji)
                val end = spannable.getSpanEnd(emoji)
                val emoji = spannable.subSequence(start, end).toString()
                if (emoji != null) return emoji
            }
            
            // With no emoji found, the first character is used, and an empty name gives null.
            return text.firstOrNull()?.toString()
        } catch (e: Exception) {
            // Any failure while parsing emoji ends in the same first-character fallback.
            return text.firstOrNull()?.toString()
        }
    }

    fun lettersForName(name: FullName): String {

        val firstNameEmoji = getFirstEmoji(name.firstName)
        
        // When the first name yields nothing, the result is the last name's letter, or an empty
        // string if there is none.
        if (firstNameEmoji == null) {
            return (name.lastName?.let { getFirstEmoji(it) } ?: "").uppercase(Locale.getDefault())
        }

        val s = name.lastName?.let { getFirstEmoji(it) }
        // For example, first name "anna" and last name "lee" give "al", which is uppercased to
        // "AL".
        val res = if (s != null) firstNameEmoji + s else firstNameEmoji

        return res.uppercase(Locale.getDefault())
    }
}
