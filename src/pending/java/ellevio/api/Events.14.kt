package ellevio.api

import kotlinx.serialization.Serializable

/**
 * Holds the PermissionChanged event and the UserPermission flags it carries.
 */
class Events {



    /**
     * The permission object has no default, so decoding fails if it is absent. Inside it, a null
     * flag means the key was missing, which is different from false. Keys must match the property
     * names exactly. With default Json settings, an unknown key makes decoding fail, and flags
     * left at null are not written back when encoding.
     */
    @Serializable
    data class PermissionChanged(val permission: UserPermission) {
        // Every flag is optional and defaults to null when absent.
        @Serializable
        data class UserPermission(val telephonyModify: Boolean? = null,
                                  val faxSend: Boolean? = null,
                                  val balanceView: Boolean? = null,
                                  val balancePayment: Boolean? = null,
                                  val callRecordsStatus: Boolean? = null,
                                  val callRecordsListen: Boolean? = null,
                                  val outgoingLineModify: Boolean? = null,
                                  val webchatOperatorActions: Boolean? = null,
                                  val addressbookAccess: Boolean? = null,
                                  val addressbookCanCreate: Boolean? = null,
                                  val addressbookCanDelete: Boolean? = null,
                                  val memberscardAutosecretaryManage: Boolean? = null,
                                  val paidServicesAccess: Boolean? = null,
                                  val conferenceRoomsAccess: Boolean? = null,
                                  val voiceMessagesSettingsAccess: Boolean? = null,
                                  val publicChannelCreate: Boolean? = null,
                                  val publicChatCreate: Boolean? = null,
                                  val publicChannelSearch: Boolean? = null,
                                  val publicChatSearch: Boolean? = null,
                                  val chatAccess: Boolean? = null,
                                  val vksChatAccess: Boolean? = null
        )
    }
}
