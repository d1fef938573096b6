/*
 * Holds a serializable first and optional last name and offers comparing, token search, rendering
 * and parsing. Rendering order comes from settings.showFirstNameThenLastName unless passed
 * explicitly. The companion provides sentinel names, two read from app resources once at
 * initialization, and factories that build a name from nullable parts or from one string.
 */
package ellevio.messenger

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import kotlinx.serialization.Serializable
import java.util.Locale
import ellevio.settings
import ellevio.utils.unicodeCollator

@Serializable
data class FullName(val firstName: String, val lastName: String? = null) {

    /**
     * Falls back to lastName only when firstName is blank: FullName(" ", "Lee") gives "Lee", and
     * FullName("") gives "".
     */
    val firstNonempty: String
        get() = firstName.takeIf { it.isNotBlank() } ?: (lastName ?: "")

    /**
     * Collates upper-cased renderings, so case is ignored and the result depends on byFirstName.
     */
    fun compareTo(other: FullName, byFirstName: Boolean): Int {
        return unicodeCollator.compare(
            this.toString(byFirstName).uppercase(Locale.getDefault()),
            other.toString(byFirstName).uppercase(Locale.getDefault()),
        )
    }

    // Предикат частичного поиска, все вхождения в одно или несколько полей
    fun matchTo(tokens: List<String>): Boolean = tokens.all {
        // Each token must occur in some field; an empty token list matches any name.
        firstName.contains(it, ignoreCase = true) || lastName.orEmpty().contains(it, ignoreCase = true)
    }

    /**
     * Reads the global setting on every call, so output follows setting changes.
     */
    override fun toString(): String = toString(settings.showFirstNameThenLastName)

    /**
     * A last name of " " still counts as present; FullName("Ann", "Smith") renders "Ann Smith" or
     * "Smith Ann".
     */
    fun toString(firstNameThenLastName: Boolean) = lastName.orEmpty().takeIf { it.isNotEmpty() }
        ?.let { lastName ->
            if (firstNameThenLastName) "$firstName $lastName"
            else "$lastName $firstName"
        } ?: firstName

    companion object {

        const val EMPTY_NAME = "?"

        /**
         * Resolved once when the companion is initialized, so it keeps that locale's text.
         */
        val UNKNOWN_NAME = App.resources.getString(R.string.unknown_contact_name)
        val UNKNOWN = FullName(UNKNOWN_NAME)
        val HIDDEN = FullName(App.resources.getString(R.string.call_info_hidden_number))

        val NONAME = FullName("")
        val EMPTY = FullName(EMPTY_NAME)

        /**
         * new(null, " ") gives FullName("?"), while new(null, "Lee") gives FullName("", "Lee").
         */
        fun new(firstName: String?, lastName: String?): FullName = when {
            lastName.isNullOrBlank() -> FullName(firstName ?: EMPTY_NAME)
            else -> FullName(firstName ?: "", lastName)
        }
        /**
         * Splits at the first space: "Ann Mary Smith" gives "Ann" and "Mary Smith", and "Ann "
         * gives a null lastName.
         */
        fun fromStringBySpace(name: String): FullName =
            name.indexOf(' ').let { space ->
                if (space == -1) {
                    FullName(name)
                } else {
                    FullName(
                        firstName = name.substring(0, space),
                        lastName = name.substring(space + 1, name.length)
                            .takeUnless { it.isBlank() }
                    )
                }
            }
    }
}
