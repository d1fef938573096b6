/*
 * Hands the local payload format, which has numeric ids and forwarded messages, to
 * CustomJsonDraftSerializer.
 */
package ellevio.serialization

object LocalJsonDraftSerializer : CustomJsonDraftSerializer(payloadSerializer = LocalJsonDraftPayloadSerializer)
