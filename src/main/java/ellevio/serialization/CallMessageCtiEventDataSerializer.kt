/*
 * Chooses the concrete CTI event data serializer from an event name fixed at construction, not
 * from the JSON content. The element passed to selectDeserializer is never inspected, so callers
 * must already know the event name and build one instance per name before decoding the data.
 */
package ellevio.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement

import ellevio.messenger.CallMessage

class CallMessageCtiEventDataSerializer(
    private val eventName: CallMessage.Cti.EventName
) : JsonContentPolymorphicSerializer<CallMessage.Cti.EventData>(CallMessage.Cti.EventData::class) {
    /**
     * The when has no else branch and must be exhaustive, so adding an EventName entry fails
     * compilation until it gets a branch here.
     */
    override fun selectDeserializer(element: JsonElement): KSerializer<out CallMessage.Cti.EventData> =
        when (eventName) {
            CallMessage.Cti.EventName.CALL_CREATE -> CallMessage.Cti.EventCallCreate.serializer()
            CallMessage.Cti.EventName.CALL_DESTROY -> CallMessage.Cti.EventCallDestroy.serializer()
            // Conference create and destroy share one payload type, and the member and video
            // conference groups below are paired the same way.
            CallMessage.Cti.EventName.CONF_CREATE -> CallMessage.Cti.EventConference.serializer()
            CallMessage.Cti.EventName.CONF_DESTROY -> CallMessage.Cti.EventConference.serializer()
            CallMessage.Cti.EventName.CONF_MEMBER_JOIN -> CallMessage.Cti.EventConferenceMember.serializer()
            CallMessage.Cti.EventName.CONF_MEMBER_LEAVE -> CallMessage.Cti.EventConferenceMember.serializer()
            CallMessage.Cti.EventName.CONF_MEMBER_DESTROY -> CallMessage.Cti.EventConferenceMember.serializer()
            CallMessage.Cti.EventName.VIDEOCONF_CREATE -> CallMessage.Cti.EventVideoConference.serializer()
            CallMessage.Cti.EventName.VIDEOCONF_DESTROY -> CallMessage.Cti.EventVideoConference.serializer()
            CallMessage.Cti.EventName.VIDEOCONF_MEMBER_CREATED -> CallMessage.Cti.EventVideoConferenceMember.serializer()
            CallMessage.Cti.EventName.VIDEOCONF_MEMBER_JOIN -> CallMessage.Cti.EventVideoConferenceMember.serializer()
            CallMessage.Cti.EventName.VIDEOCONF_MEMBER_DESTROY -> CallMessage.Cti.EventVideoConferenceMember.serializer()
            CallMessage.Cti.EventName.LINK_CREATE -> CallMessage.Cti.EventLinkCreate.serializer()
        }
}
