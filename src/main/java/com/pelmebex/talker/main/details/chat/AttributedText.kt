/*
 * Holds a message body with its mention attributes and serializes each mention to a JSON object.
 * It is compared against a stored TextMessage.Payload to tell whether an edit changed the text or
 * the mentions.
 */
package com.pelmebex.talker.main.details.chat

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import ellevio.api.sameMentions
import ellevio.messenger.TextMessage
import ellevio.serialization.json

class AttributedText(
    val body: String,
    val mentions: List<TextMessage.MentionAttribute>?,
) {
    /**
     * Computed once at construction. It is null when mentions is null, and each mention is encoded
     * with the base Attribute serializer.
     */
    val attributes: List<JsonObject>? =
        mentions?.map {
            json.encodeToJsonElement(
                TextMessage.Attribute.serializer(),
                it as TextMessage.Attribute,
            ).jsonObject
        }

    /**
     * A null payload counts as an empty body with no mentions.
     */
    fun isChanged(payload: TextMessage.Payload?): Boolean =
        body != (payload?.body ?: "") ||
            !(mentions.sameMentions(payload?.mentions)) ||
            // Mentions count can be changed and be the same,
            // check it in this trivial way
            payload?.mentions?.size != payload?.attributes?.size

    companion object {
        /**
         * A null payload produces an empty body with no mentions.
         */
        fun build(payload: TextMessage.Payload?) =
            AttributedText(
                payload?.body ?: "",
                payload?.mentions,
            )

        val EMPTY = AttributedText("", null)
    }
}
