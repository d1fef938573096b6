/*
 * Models a user-info JSON document as nested kotlinx.serialization classes: a required general
 * block and an optional telephony block that holds an array of numbers. Every nullable field
 * defaults to null, so a missing key decodes to null.
 */
package ellevio.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The general field has no default, so decoding fails when that key is absent.
 */
@Serializable
data class MangoUserInfo(
    val general: General,
    val telephony: Telephony? = null,
) {
    @Serializable
    data class General(
        @SerialName("abonent_id") val abonentId: Long? = null,
        @SerialName("access_role") val accessRole: String? = null,
        val department: String? = null,
        val email: String? = null,
        val name: String? = null,
        val position: String? = null,
        @SerialName("sip_ids") val sipIds: Array<String>? = null,
    )
    @Serializable
    data class Telephony(
        val extension: String? = null,
        val outgoingline: String? = null,
        val numbers: Array<Number>? = null,
    )
    /**
     * The schedule field stays an untyped JsonElement, and number_id is matched by its property
     * name because it has no SerialName.
     */
    @Serializable
    data class Number(
        val number: String? = null,
        val order: Int? = null,
        val protocol: String? = null,
        val status: String? = null,
        val schedule: JsonElement? = null,
        val number_id: Long? = null,
        @SerialName("wait_sec") val waitSec: Int? = null,
    )
}
