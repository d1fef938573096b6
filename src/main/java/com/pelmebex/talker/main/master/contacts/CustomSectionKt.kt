/*
 * Formats a number for display: input starting with +7 or 8 gets a spaced, dashed Russian mobile
 * mask, other phone or SIP numbers lose their separators, and anything else is only trimmed.
 */
@file:JvmName("CustomSectionKt")

package com.pelmebex.talker.main.master.contacts

import ellevio.utils.asNormalizedPhone
import ellevio.utils.isPhoneNumber
import ellevio.utils.isSipNumber
import ellevio.utils.removePhonePrefix

/**
 * Matches one separator character: a hyphen, a Unicode hyphen, a no-break space, a space or a
 * parenthesis.
 */
private val regexFiltered = Regex("([\\-\u2010\u00a0 )(])")

fun String.asRuMobileFormatted(): String {
    val trimmed = trim()
    return takeIf { it.isNotBlank() }.orEmpty().run {
        when {
            isEmpty() -> trimmed

            (trimmed.startsWith("+7") || trimmed.startsWith("8"))
                    && isPhoneNumber() && asNormalizedPhone.length <= 11 -> {
                // pad missing digits with 'X' so the mask can always be applied
                val digits = (removePhonePrefix().asNormalizedPhone + "XXXXXXXXXXX").substring(0, 11)
                val prefix = if (trimmed.startsWith("+")) "+" else ""
                "$prefix${digits.substring(0, 1)} ${digits.substring(1, 4)} ${digits.substring(4, 7)}-${
                    digits.substring(7, 9)
                }-${digits.substring(9, 11)}"
            }

            isPhoneNumber() -> replace(regexFiltered, "")
            isSipNumber() -> replace(regexFiltered, "")
            else -> trimmed
        }
    }
}
