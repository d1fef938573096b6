/*
 * Hands the server payload format, which has string ids and no forwards, to
 * CustomJsonDraftSerializer.
 */
package ellevio.serialization

object ServerJsonDraftSerializer : CustomJsonDraftSerializer(payloadSerializer = ServerJsonDraftPayloadSerializer)
