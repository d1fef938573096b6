/*
 * Keeps a list of environment, login and password records in an encrypted preference store. The
 * decoded list is held in memory, and every assignment to devCreds replaces it and writes the
 * whole list back as JSON through the encrypted string property.
 */
package ellevio.config

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import ellevio.serialization.json
import ellevio.utils.simpleHash
import ellevio.utils.suppress

class DevPreferences(
    context: Context
) : EncryptedPreferences(
    context = context,
    SharedPreferenceNames.Dev
)
{
    // encryption key
    init {
        // This init block is declared before the property initializers, so the ciphers are set up
        // before the first read of storedCreds below.
        configure(
            simpleHash(
                javaClass.name
            ).toCharArray()
        )
    }

    private var storedCreds by EncryptedStringPreference()
    /**
     * If the suppress block yields null, the list starts out empty.
     */
    private var devCredList : List<DevCreds> =
        suppress {
            json.decodeFromString(storedCreds)
        } ?: emptyList()

    var devCreds : List<DevCreds>
        get() = devCredList
        set(value) {
            devCredList = value
            storedCreds = json.encodeToString(value)
        }

    @Serializable
    data class DevCreds(
        val environment: String,
        val login: String,
        val password: String
    )
    {
        /**
         * Masks the password with one asterisk per character, so "abc" prints as "***".
         */
        override fun toString(): String = "[$environment] $login / ${"*".repeat(password.length)}"
    }
}
