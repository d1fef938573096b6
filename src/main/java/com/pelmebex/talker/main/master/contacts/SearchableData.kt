/*
 * Turns a raw contact value into its trimmed text and, for SIP and phone values, lowercased search
 * keys. build returns null for null or blank input. Otherwise the first element is always the
 * trimmed value, and the second is null when no search key applies.
 */
package com.pelmebex.talker.main.master.contacts

import java.util.Locale
import ellevio.utils.asNormalizedPhoneNoCheck
import ellevio.utils.asNormalizedRussianPhoneCode7
import ellevio.utils.asNormalizedRussianPhoneCode8
import ellevio.utils.isPhoneNumber
import ellevio.utils.isSipNumber

class SearchableData(
        val number7: String,
        val number8: String?,
        val valueType: Int
) {
    companion object {
        fun build(value: String?,
                  valueType: Int
        ): Pair<String, SearchableData?>? {
            val trimmedValue = value?.trim()
            if (trimmedValue.isNullOrEmpty()) return null
            return when {
                // A valueType of 0 skips every format check and never gets search data.
                valueType == 0 -> {
                    trimmedValue to null
                }
                // SIP is tested before phone, so a value that matches both is stored as SIP:
                // lowercased, with number8 null.
                trimmedValue.isSipNumber() -> {
                    trimmedValue to SearchableData(number7 = trimmedValue.lowercase(Locale.getDefault()),
                            number8 = null,
                            valueType = valueType)
                }
                trimmedValue.isPhoneNumber() -> {
                    val number7 = trimmedValue
                            .asNormalizedPhoneNoCheck()
                            .asNormalizedRussianPhoneCode7
                            .lowercase(Locale.getDefault())
                    // number8 is kept only when the code-8 form differs from the code-7 form, so
                    // the same key is not stored twice.
                    val number8 = number7.asNormalizedRussianPhoneCode8
                    trimmedValue to if (number8 != number7) {
                        SearchableData(number7 = number7,
                                number8 = number8,
                                valueType = valueType)
                    } else {
                        SearchableData(number7 = number7,
                                number8 = null,
                                valueType = valueType)
                    }
                }
                else -> {
                    trimmedValue to null
                }
            }
        }
    }
}
