/*
 * Converts a serialized vcard record into the messenger's Vcard. The extra payload becomes a JSON
 * object whether it arrives as an object or as a string, the type string and the account's domain
 * suffix pick the VcardType, and any exception yields Vcard.EMPTY. A null first name is reported,
 * but a Vcard is still built with the unknown first name.
 */
package ellevio.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import ellevio.config.BuildType
import ellevio.messenger.FullName
import ellevio.messenger.Vcard
import ellevio.messenger.VcardType
import ellevio.serialization.json
import ellevio.serialization.toJsonObjectOrNull
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.getCurrentStackTrace

@Serializable
class JsonVcard(
    val type: String?,
    val firstName: String?,
    val lastName: String? = null,
    val avatarId: String? = null,
    val mangoExtra: JsonElement? = null
) {
    /**
     * deletedFromRoster matters only for user-domain accounts: true gives DELETED, while false or
     * null gives ROSTER.
     */
    fun toVcard(account: String, deletedFromRoster: Boolean?): Vcard = try {
        if (firstName == null) {
            "Vcard.firstName is null - $firstName, $lastName, $avatarId, $mangoExtra".run {
                Log.wtf("assert", "$this\n${getCurrentStackTrace()}")
                breakInDebug()
            }
        }

        val extraElement = mangoExtra
        // Any other element kind, such as an array, also leaves extra null.
        val extra = if (extraElement == null || extraElement is JsonNull) {
            null

        } else if (extraElement is JsonObject) {
            extraElement.jsonObject

        } else if (extraElement is JsonPrimitive) {
            // The primitive's string content is handed to toJsonObjectOrNull for parsing.
            json.toJsonObjectOrNull(extraElement.run {
                if (this is JsonNull) null
                else if (this is JsonPrimitive) content
                else toString()
            })

        } else {
            null
        }

        val type = if (type == "ordinary") {
            if (!account.endsWith("@users.messenger.example")) {
                Log.wtf("check", getCurrentStackTrace())
            }

            if (deletedFromRoster == true) VcardType.DELETED
            else VcardType.ROSTER

        } else if (type == "guest") {
            if (!account.endsWith("@guest.users.messenger.example")) {
                Log.wtf("check", getCurrentStackTrace())
            }
            VcardType.GUEST

        } else {
            // With no known type, the empty account, both system accounts and myAccount are
            // UNKNOWN, and the rest are split by suffix. A guest address never matches the user
            // suffix, because a dot rather than "@" precedes "users".
            when (account) {
                "" -> VcardType.UNKNOWN
                "system@support.example" -> VcardType.UNKNOWN
                "system@favorites.support.example" -> VcardType.UNKNOWN

                myAccount -> VcardType.UNKNOWN

                else -> {
                    if (account.endsWith("@users.messenger.example")) {
                        if (deletedFromRoster == true) VcardType.DELETED
                        else VcardType.ROSTER

                    } else if (account.endsWith("@guest.users.messenger.example")) {
                        VcardType.GUEST

                    } else {
                        VcardType.UNKNOWN
                    }
                }
            }
        }

        // Deleted contacts get an empty avatar string instead of a converted avatarId.
        Vcard(
            type,
            FullName(firstName ?: FullName.UNKNOWN.firstName, lastName),
            if (type == VcardType.DELETED) "" else avatarId.toAvatarUri(),
            extra
        )

    } catch (e: Exception) {
        Log.w(Vcard::class.java.name, e)
        // The flag is only read; the exception is not rethrown.
        BuildType.devFeatures.logs.showValidationExceptions
        // Any exception above, including from avatar conversion or the Vcard constructor, ends
        // here.
        Vcard.EMPTY
    }
}
