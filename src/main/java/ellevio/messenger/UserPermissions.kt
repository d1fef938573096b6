/*
 * Holds a user's permission flags as a kotlinx.serialization data class, so a payload of boolean
 * keys decodes into one immutable object whose fields the caller reads as yes/no checks.
 */
package ellevio.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserPermissions(
    val telephonyModify: Boolean=false,
    val faxSend: Boolean=false,
    val balanceView: Boolean=false,
    val balancePayment: Boolean=false,
    val callRecordsStatus: Boolean=false,
    val callRecordsListen: Boolean=false,
    val outgoingLineModify: Boolean=false,
    val webchatOperatorActions: Boolean=false,
    val addressbookAccess: Boolean=false,
    val addressbookCanCreate: Boolean=false,
    val addressbookCanDelete: Boolean=false,
    val memberscardAutosecretaryManage: Boolean=false,
    val paidServicesAccess: Boolean=false,
    val conferenceRoomsAccess: Boolean=false,
    val voiceMessagesSettingsAccess: Boolean=false,
    @SerialName("mtPublicChannel") val publicChannelCreate: Boolean=false,
    @SerialName("mtPublicGroupchat") val publicChatCreate: Boolean=false,
    @SerialName("mtSeachPublicChannel") val publicChannelSearch: Boolean=false,
    @SerialName("mtSeachPublicGroupchat")  val publicChatSearch: Boolean=false,
    @SerialName("mangoTalkerChat")  val chatAccess: Boolean=false,
    @SerialName("abracadabra")  val vksChatAccess: Boolean=true
)
