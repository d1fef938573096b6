/*
 * Value type wrapping an emoji's text, where two instances are equal when their strings are equal.
 * It is built only through factory methods that take code points, a char or a string.
 * fromCodePointZWJ joins its code points with the zero-width joiner U+200D (8205).
 */
package com.rockerhieu.emojicon

class Emoji private constructor(val emoji: String) {
    /**
     * Equality and hash both depend only on the text, so instances work consistently as set
     * elements and map keys.
     */
    override fun equals(other: Any?): Boolean {
        return other is Emoji && this.emoji == other.emoji
    }

    override fun hashCode(): Int {
        return this.emoji.hashCode()
    }

    companion object {
        private fun newString(codePoint: Int): String {
            return if (Character.charCount(codePoint) == 1) {
                codePoint.toString()
            } else {
                String(Character.toChars(codePoint))
            }
        }

        private fun fromUnknown(code: Int): String {
            // A code point below 0x10000 fits in one char. Higher ones become a surrogate pair;
            // for example, 0x1F600 becomes two chars.
            return if (code < Character.MIN_SUPPLEMENTARY_CODE_POINT) {
                code.toChar().toString()
            } else {
                newString(code)
            }
        }

        fun fromCodePoint(vararg codePoints: Int): Emoji {
            val builder = StringBuilder()
            for (codePoint in codePoints) builder.append(fromUnknown(codePoint))
            return Emoji(builder.toString())
        }

        fun fromCodePointZWJ(vararg codePoints: Int): Emoji {
            var emoji = ""
            for (codePoint in codePoints) {
                // The first code point is taken as is, and each later one is prefixed with the
                // joiner: A, B, C gives A ZWJ B ZWJ C. Empty input gives an empty string.
                emoji =
                    if (emoji.isEmpty()) fromUnknown(codePoint) else (emoji + fromUnknown(8205) + fromUnknown(
                        codePoint
                    ))
            }
            return Emoji(emoji)
        }

        fun fromCodePoint(codePoint: Int): Emoji {
            return Emoji(fromUnknown(codePoint))
        }

        fun fromChar(ch: Char): Emoji {
            return Emoji(ch.toString())
        }

        fun fromChars(chars: String): Emoji {
            return Emoji(chars)
        }
    }
}
