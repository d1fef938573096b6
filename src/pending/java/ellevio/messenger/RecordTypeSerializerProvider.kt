package ellevio.messenger

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createSimpleEnumSerializer

@Suppress("EXPERIMENTAL_API_USAGE", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
internal object RecordTypeSerializerProvider :
    Function0<KSerializer<CallMessage.RecordType>> {
    /**
     * The serial name is the fully qualified enum name, and entries are encoded by their names.
     */
    override fun invoke(): KSerializer<CallMessage.RecordType> =
        createSimpleEnumSerializer("ellevio.messenger.CallMessage.RecordType", CallMessage.RecordType.values())
}
