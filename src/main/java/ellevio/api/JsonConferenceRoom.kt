/*
 * Decodes a conference room with kotlinx.serialization and converts it to the app's ConferenceRoom
 * model, logging any conversion exception and returning null.
 */
package ellevio.api

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import kotlinx.serialization.Serializable
import ellevio.config.BuildType
import ellevio.messenger.ConferenceRoom
import ellevio.messenger.FullName
import ellevio.singletons.Log

@Serializable
class JsonConferenceRoom(
        val account: String? = null,
        val name: String? = null,
        val number: Long,
        val size: Int,
        val usage_strategy: Int,
        val auth_strategy: Int,
        val creator: String? = null,
        val members: Array<String>? = null
) {

    /**
     * Callers must handle null; a null account always lands in the catch through the !! below.
     */
    fun toConferenceRoom(): ConferenceRoom? = try {
        // A missing name falls back to a localized string, and number 42 becomes "42".
        ConferenceRoom(account = account!!,
                       name = FullName(name ?: App.resources.getString(R.string.confroom_deleted)),
                       number = number.toString(),
                       roomSize = size,
                       usageStrategy = ConferenceRoom.UsageStrategy.byOrdinal(usage_strategy),
                       authStrategy = ConferenceRoom.AuthStrategy.byOrdinal(auth_strategy),
                       creatorAccount = creator,
                       members = members)
    } catch (e: Exception) {
        // The warning is tagged with ConferenceRoom's class name, not this class's.
        Log.w(ConferenceRoom::class.java.name, e)
        BuildType.devFeatures.logs.showValidationExceptions
        null
    }
}
