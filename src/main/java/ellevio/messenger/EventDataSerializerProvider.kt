/*
 * Builds, on each call, a kotlinx sealed-class serializer for CallMessage.Cti.EventData that
 * handles the seven listed event subclasses. As a no-argument function object, callers get the
 * serializer by invoking it.
 */
package ellevio.messenger

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

/**
 * The opt-in is required because SealedClassSerializer is marked as an internal kotlinx
 * serialization API.
 */
@Suppress("EXPERIMENTAL_API_USAGE")
@OptIn(InternalSerializationApi::class)
internal object EventDataSerializerProvider :
    Function0<KSerializer<CallMessage.Cti.EventData>> {
    override fun invoke(): KSerializer<CallMessage.Cti.EventData> {
        // The class and serializer arrays are paired by position, so each new subclass needs an
        // entry at the same index in both. The string is the base type's serial name.
        return SealedClassSerializer(
            "ellevio.messenger.CallMessage.Cti.EventData",
            CallMessage.Cti.EventData::class,
            arrayOf(
                CallMessage.Cti.EventCallCreate::class,
                CallMessage.Cti.EventCallDestroy::class,
                CallMessage.Cti.EventConference::class,
                CallMessage.Cti.EventConferenceMember::class,
                CallMessage.Cti.EventLinkCreate::class,
                CallMessage.Cti.EventVideoConference::class,
                CallMessage.Cti.EventVideoConferenceMember::class
            ),
            arrayOf(
                CallMessage.Cti.EventCallCreate.serializer(),
                CallMessage.Cti.EventCallDestroy.serializer(),
                CallMessage.Cti.EventConference.serializer(),
                CallMessage.Cti.EventConferenceMember.serializer(),
                CallMessage.Cti.EventLinkCreate.serializer(),
                CallMessage.Cti.EventVideoConference.serializer(),
                CallMessage.Cti.EventVideoConferenceMember.serializer()
            )
        )
    }
}
