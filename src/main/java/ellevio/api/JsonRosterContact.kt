/*
 * Serializable roster entry that becomes a RosterContact, with null flags turned into 0, or
 * RosterContact.EMPTY and a warning log if construction throws.
 */
package ellevio.api

import kotlinx.serialization.Serializable

import ellevio.config.BuildType
import ellevio.messenger.RosterContact
import ellevio.singletons.Log

@Serializable
class JsonRosterContact(
        val account: String,
        val flags: Int? = null
) {
    fun toRosterContact(): RosterContact {
        // Stays EMPTY when the constructor throws, so callers get EMPTY instead of the exception.
        var rosterContact = RosterContact.EMPTY
        try {
            rosterContact = RosterContact(account = account, flags = flags ?: 0)
        } catch (e: Exception) {
            Log.w(RosterContact::class.java.name, e)
            // The flag is read but its value is not used
            BuildType.devFeatures.logs.showValidationExceptions
        }
        return rosterContact
    }
}
