/*
 * Holds one function whose body only calls the plugin-generated serializer() of each listed model,
 * so any class without a generated serializer stops the build. The returned serializers are
 * discarded, and running the function does nothing beyond creating them.
 */
package ellevio.serialization

import com.pelmebex.talker.settings.details.MutableSipCodec

import ellevio.api.OriginalAuthor
import ellevio.messenger.AppSettings
import ellevio.messenger.CallMessage
import ellevio.messenger.CallRecordMessage
import ellevio.messenger.ChatEventMessage
import ellevio.messenger.ContactMessage
import ellevio.messenger.DeleteByTypeMessage
import ellevio.messenger.DeletionMessage
import ellevio.messenger.FaxMessage
import ellevio.messenger.FileMessage
import ellevio.messenger.GeolocationMessage
import ellevio.messenger.ImageMessage
import ellevio.messenger.MangoUserInfo
import ellevio.messenger.MessageContact
import ellevio.messenger.PollMessage
import ellevio.messenger.RemovedMessage
import ellevio.messenger.SmsMessage
import ellevio.messenger.TextMessage
import ellevio.messenger.ValueWithKind
import ellevio.messenger.VideoMessage
import ellevio.messenger.VoiceMessage
import ellevio.push.PushService

// Эта функция нужна для компиляции и наличия всех сериализаторов для генерации
fun checkSerializatorExistsOnCompile(){
    // Helper models that sit inside payloads and settings come first; MutableSipCodec comes from
    // the talker settings package, outside ellevio.
    TextMessage.Payload.serializer()
    OriginalAuthor.serializer()
    ValueWithKind.serializer()
    MessageContact.serializer()
    AppSettings.serializer()
    MutableSipCodec.serializer()
    MangoUserInfo.serializer()
	// Nested CallMessage types are listed on their own, since each nested serializable class gets
	// its own generated serializer.
	CallMessage.JsonPayload.serializer()
	CallMessage.ConferenceMember.serializer()
	
    // One Payload per message kind follows, so adding a message type means adding its Payload
    // here.
    FaxMessage.Payload.serializer()
    TextMessage.Payload.serializer()
    FileMessage.Payload.serializer()
    ImageMessage.Payload.serializer()
    VideoMessage.Payload.serializer()
    VoiceMessage.Payload.serializer()
    CallRecordMessage.Payload.serializer()
    ContactMessage.Payload.serializer()
    GeolocationMessage.Payload.serializer()
    SmsMessage.Payload.serializer()
    ChatEventMessage.Payload.serializer()
    RemovedMessage.Payload.serializer()
    DeletionMessage.Payload.serializer()
    DeleteByTypeMessage.Payload.serializer()
    PollMessage.Payload.serializer()
    // Push models from PushService go through the same compile-time check.
    PushService.BasePush.serializer()
    PushService.UserDevicePush.serializer()
}
