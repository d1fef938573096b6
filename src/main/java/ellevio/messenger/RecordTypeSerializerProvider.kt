/*
 * Exposes the generated CallMessage.RecordType serializer through a no-argument function object,
 * adding no serialization logic of its own.
 */
package ellevio.messenger

import kotlinx.serialization.KSerializer

@Suppress("EXPERIMENTAL_API_USAGE", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
internal object RecordTypeSerializerProvider :
    Function0<KSerializer<CallMessage.RecordType>> {
    override fun invoke(): KSerializer<CallMessage.RecordType> =
        CallMessage.RecordType.serializer()
}
