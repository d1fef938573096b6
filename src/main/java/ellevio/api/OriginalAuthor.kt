/*
 * Holds an optional account and full name and turns them into JSON text and back through the
 * project's serialization helpers.
 */
package ellevio.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ellevio.config.BuildType
import ellevio.messenger.FullName
import ellevio.serialization.json
import ellevio.serialization.serializer
import ellevio.singletons.Log

@Serializable
class OriginalAuthor(
    val account: String? = null,
    val name: FullName? = null
) {

    fun toJson(): String {
        return json.encodeToString(this)
    }

    companion object {
        fun fromJson(value: String?): OriginalAuthor? {
            // Null or empty input gives null without parsing. Any exception while decoding is
            // logged as a warning and also gives null, so callers never receive a parse failure.
            return if (value.isNullOrEmpty()) null else try {
                serializer.decodeFromString<OriginalAuthor?>(value)
            } catch (e: Exception) {
                Log.w(OriginalAuthor::class.java.name, e)
                BuildType.devFeatures.logs.showValidationExceptions
                null
            }
        }
    }
}
