package ellevio.api

import kotlinx.serialization.Serializable
import ellevio.messenger.UserPermissions

/**
 * Holds no state. It only groups the event payload classes.
 */
class Events {
    /**
     * вочих пользователи изменение разрешения для определнного пользователя
     */
    @Serializable
    class PermissionChanged(
        val user_id:Int,
        val granter_id:Int,
        val permission : UserPermission
    ){
        /**
         * Every flag defaults to null, so kotlinx.serialization still decodes a payload that
         * carries only some flags. A missing key and an explicit null both come out as null, so
         * the two cannot be told apart here.
         */
        @Serializable
        class UserPermission(
            val telephonyModify : Boolean? = null,
            val faxSend : Boolean? = null,
            val balanceView : Boolean? = null,
            val balancePayment : Boolean? = null,
            val callRecordsStatus : Boolean? = null,
            val callRecordsListen : Boolean? = null,
            val outgoingLineModify : Boolean? = null,
            val webchatOperatorActions : Boolean? = null,
            val addressbookAccess : Boolean? = null,
            val addressbookCanCreate : Boolean? = null,
            val addressbookCanDelete : Boolean? = null,
            val memberscardAutosecretaryManage : Boolean? = null,
            val paidServicesAccess : Boolean? = null,
            val conferenceRoomsAccess : Boolean? = null,
            val voiceMessagesSettingsAccess : Boolean? = null,
            val mtPublicChannel : Boolean? = null,
            val mtPublicGroupchat : Boolean? = null,
            val mtSeachPublicChannel : Boolean? = null,
            val mtSeachPublicGroupchat : Boolean? = null,
            val mangoTalkerChat : Boolean? = null,
            val abracadabra : Boolean? = null
        )
    }

    /**
     * вочих пользователи изменение разрешений
     */
    @Serializable
    class PermissionsChanged(
        val permissions: UserPermissions
    ) {
        companion object {
            /**
             * A compile-time constant, so it can be used as a `when` branch label or annotation
             * argument.
             */
            const val code = 108
        }
    }
}
