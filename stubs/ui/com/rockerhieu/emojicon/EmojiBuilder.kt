// Stand-in for the Emojicon library (com.rockerhieu.emojicon, not served by Maven Central): finds
// the emoji in a text and marks each with a SystemEmojiSpan, so the system font draws them at a
// size the callers can scale. The library's own emoji images are not shipped.
package com.rockerhieu.emojicon

import android.content.Context
import android.text.Spannable

object EmojiBuilder {

    /** The picker's pages, each a block of code points. */
    enum class EmojiGroups(val emojis: List<Emoji>) {
        People(range(0x1F600, 0x1F64F)),
        Pets(range(0x1F400, 0x1F43F)),
        Food(range(0x1F345, 0x1F37F)),
        Sports(range(0x1F3BD, 0x1F3CA)),
        Transport(range(0x1F680, 0x1F6C5)),
        Other(range(0x1F4A1, 0x1F4FC)),
        Symbols(range(0x2648, 0x2653)),
        Flags("RU US GB DE FR IT ES CN JP KZ BY UA".split(' ').map { flag(it) });
    }

    private fun range(from: Int, to: Int) = (from..to).map { Emoji.fromCodePoint(it) }

    private fun flag(country: String) = Emoji.fromCodePoint(*country.map { 0x1F1E6 + (it - 'A') }.toIntArray())

    /**
     * Marks the emoji found in [text] from [start] over [length] chars (-1: to the end). The size
     * and alignment are those of the library's image spans; system emoji take the text's size.
     */
    @JvmStatic
    @JvmOverloads
    fun addEmojis(context: Context, text: Spannable, emojiSize: Int, alignment: Int, start: Int = 0, length: Int = -1) {
        val end = if (length < 0 || start + length > text.length) text.length else start + length
        text.getSpans(start, end, SystemEmojiSpan::class.java).forEach { text.removeSpan(it) }
        var i = start
        while (i < end) {
            val cp = Character.codePointAt(text, i)
            if (!isEmojiStart(text, i, cp)) {
                i += Character.charCount(cp)
                continue
            }
            val emojiEnd = sequenceEnd(text, i, end)
            text.setSpan(SystemEmojiSpan(1f), i, emojiEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            i = emojiEnd
        }
    }

    private fun isPictographic(cp: Int) =
        cp in 0x1F300..0x1FAFF || cp in 0x2600..0x27BF || cp in 0x2B00..0x2BFF || cp in 0x1F000..0x1F2FF ||
            cp == 0x203C || cp == 0x2049 || cp in 0x2190..0x21FF || cp in 0x2300..0x23FF || cp == 0x00A9 || cp == 0x00AE

    private fun isEmojiStart(text: CharSequence, i: Int, cp: Int): Boolean {
        if (isPictographic(cp)) return true
        // Keycaps: a digit, # or * followed by U+FE0F? and U+20E3.
        if (cp in '0'.code..'9'.code || cp == '#'.code || cp == '*'.code) {
            var j = i + 1
            if (j < text.length && text[j] == '\uFE0F') j++
            return j < text.length && text[j] == '\u20E3'
        }
        return false
    }

    private fun sequenceEnd(text: CharSequence, from: Int, end: Int): Int {
        var i = from
        val first = Character.codePointAt(text, i)
        i += Character.charCount(first)
        // Flags are pairs of regional indicators.
        if (first in 0x1F1E6..0x1F1FF && i < end && Character.codePointAt(text, i) in 0x1F1E6..0x1F1FF) {
            return i + 2
        }
        while (i < end) {
            val cp = Character.codePointAt(text, i)
            when {
                cp == 0xFE0F || cp == 0x20E3 || cp in 0x1F3FB..0x1F3FF || cp in 0xE0020..0xE007F -> i += Character.charCount(cp)
                cp == 0x200D && i + 1 < end && isPictographic(Character.codePointAt(text, i + 1)) -> {
                    i += 1
                    i += Character.charCount(Character.codePointAt(text, i))
                }
                else -> return i
            }
        }
        return i
    }
}
