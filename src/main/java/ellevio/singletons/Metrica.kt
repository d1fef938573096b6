/*
 * Wraps the Yandex Metrica SDK for analytics, and keeps all of it behind one flag, isRunning,
 * which only start sets. Every SDK call checks that flag, so calls made before start are only
 * logged. The Events enum maps code constants to the event names that are sent. The reportEvent
 * overloads send an event, and for some events also add one to a user-profile counter through
 * reportProfileCounter. The no-extra-data overload and reportSipError also forward certain error
 * events to Statistics, if Injekt has it registered. The profile methods set the user ID and
 * attributes, and the cached profileSettings lets updateProfileSettings send only when something
 * changes. createNotificationChannels reads a push payload and creates an Android notification
 * channel from it.
 */
package ellevio.singletons

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.browser.customtabs.CustomTabsClient

import com.pelmebex.talker.App
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import com.yandex.metrica.profile.Attribute
import com.yandex.metrica.profile.UserProfile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable

import ellevio.api.mySipAccount
import ellevio.config.BuildType
import ellevio.messenger.Statistics
import ellevio.serialization.json
import ellevio.utils.getNameTag

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.getOrNull

object Metrica {
    private const val TAG = "Metrica"

    enum class MetricaEvent {
        CONTACT,
        CALL_HISTORY,
        CALL_DETAILS,
        DIALPAD
    }

    /**
     * Each constant holds the exact string that is logged and passed to the SDK as the event name.
     * Renaming a constant leaves the reported name unchanged, while editing the string changes
     * what the SDK receives, and with it the event series it is counted under.
     */
    enum class Events(val eventName: String) {
        //region Физические события
        START_APP("startApp"),
        SHOW_CALLS("ShowScreenCalls"),
        SHOW_DIALPAD("ShowScreenKeyboard"),
        SHOW_CONTACTS("ShowScreenContacts"),
        SHOW_CHATS("ShowScreenChats"),
        SHOW_LOGIN("ShowScreenLogin"),

        /**
         * CREATE_CONTACT through MAKE_CALL_INTERNAL: SEND_SMS, the three SEND_MSG_* kinds and the
         * two MAKE_CALL_* kinds also bump profile counters in reportProfileCounter. All three
         * message kinds share the single counter msgSent.
         */
        CREATE_CONTACT("createContact"),
        CREATE_GROUP("createGroup"),
        CREATE_CHANNEL("createChannel"),
        SEND_MSG_PRIVATE("sendPrivateMsg"),
        SEND_MSG_GROUP("sendGroupMsg"),
        SEND_MSG_CHANNEL("sendChannelMsg"),
        SEND_FILE("sendFile"),
        SEND_SMS("sendSMS"),
        MAKE_CALL_EXTERNAL("makeExternalCall"),
        MAKE_CALL_INTERNAL("makeInternalCall"),

        CHAT_OPEN_IN_BUBBLE("Chat_openInBubble"),
        CHAT_MENTION_BUTTON_CLICKED("SmartClick"),
        CHAT_MENTION_BUTTON_CLEARED("SmartClear"),
        CHAT_JUMP_DAY_START("JumpToDayStart"),
        CHAT_JUMP_TO_DATE("JumpToDate"),
        CHAT_PINNED("markedFav"),

        CHAT_HISTORY_VISIBILITY_ON("enable_old_msg_visibility_mob"),
        CHAT_HISTORY_VISIBILITY_OFF("disable_old_msg_visibility_mob"),

        CHAT_PUBLIC_ON("chat_public_on"),
        CHAT_PUBLIC_OFF("chat_public_off"),

        INCOMING_MSG_PRIVATE("receivePrivateMsg"),
        INCOMING_MSG_GROUP("receiveGroupMsg"),
        INCOMING_MSG_CHANNEL("receiveChannelMsg"),
        INCOMING_FILE_PRIVATE("receivePrivateFile"),
        INCOMING_FILE_GROUP("receiveGroupFile"),
        INCOMING_FILE_CHANNEL("receiveChannelFile"),
        DOWNLOAD_FILE("downloadFile"),
        INCOMING_CALL_EXTERNAL("incomingExternalCall"),
        INCOMING_CALL_INTERNAL("incomingInternalCall"),
        /**
         * Besides the event itself, this one adds one to the profile counter callReceive.
         */
        ANSWERED_CALL("receiveCall"),
        HIDE_INCOMING_CALL_SCREEN("HideIncomingCallScreen"),

        ONBOARDING_SHOWN_1("Onboarding_showscreen_devices"),
        ONBOARDING_SHOWN_2("Onboarding_showscreen_officenumber"),
        ONBOARDING_SHOWN_3("Onboarding_showscreen_savingmoney"),
        ONBOARDING_SHOWN_4("Onboarding_showscreen_contacts"),
        ONBOARDING_SHOWN_5("Onboarding_showscreen_messenger"),

        ONBOARDING_XIAOMI_SHOWN_MAIN("Onboarding_showscreen_xiaomi_AccessToMic"),
        ONBOARDING_XIAOMI_SHOWN_ONTOP("Onboarding_showscreen_xiaomi_OnTopApps"),
        ONBOARDING_XIAOMI_SHOWN_CALL("Onboarding_showscreen_xiaomi_SettingUpCall"),
        ONBOARDING_XIAOMI_SHOWN_BATTERY("Onboarding_showscreen_xiaomi_Battery"),
        ONBOARDING_XIAOMI_SHOWN_AUTORUN("Onboarding_showscreen_xiaomi_Autorun"),
        ONBOARDING_XIAOMI_SHOWN_LOCK("Onboarding_showscreen_xiaomi_DisplayOnLockScreen"),
        ONBOARDING_XIAOMI_SHOWN_BACKGROUND("Onboarding_showscreen_xiaomi_WorkingInBack"),
        ONBOARDING_XIAOMI_SHOWN_PIN("Onboarding_showscreen_xiaomi_PinApp"),

        ONBOARDING_XIAOMI_SHOWN_MAIN_CLICK("Onboarding_showscreen_xiaomi_AccessToMic_Clear"),
        ONBOARDING_XIAOMI_SHOWN_ONTOP_CLICK("Onboarding_showscreen_xiaomi_OnTopApps_Allow"),
        ONBOARDING_XIAOMI_SHOWN_CALL_CLICK("Onboarding_showscreen_xiaomi_SettingUpCall_Allow"),
        ONBOARDING_XIAOMI_SHOWN_BATTERY_CLICK("Onboarding_showscreen_xiaomi_Battery_off"),
        ONBOARDING_XIAOMI_SHOWN_AUTORUN_CLICK("Onboarding_showscreen_xiaomi_Autorun_Allow"),
        ONBOARDING_XIAOMI_SHOWN_LOCK_CLICK("Onboarding_showscreen_xiaomi_DisplayOnLockScreen_Allow"),
        ONBOARDING_XIAOMI_SHOWN_BACKGROUND_CLICK("Onboarding_showscreen_xiaomi_WorkingInBack_Allow"),
        ONBOARDING_XIAOMI_SHOWN_PIN_CLICK("Onboarding_showscreen_xiaomi_PinApp_Clear"),

        LOGIN_SIGN_PASS("LoginSignInPass"),
        LOGIN_SIGN_CODE("LoginSignInCode"),
        LOGIN_SIGN_RESET("LoginSignInReset"),
        LOGIN_HELP("LoginClickHelp"),
        LOGIN_DONE_PASS("LoginSuccessPass"),
        LOGIN_DONE_CODE("LoginSuccessCode"),

        LOGIN_DONE_SSO("LoginSuccessSso"),
        LOGIN_DONE_OIDC("LoginSuccessOidc"),

        LOGIN_DONE_RESET("LoginSuccessReset"),
        LOGIN_ERROR_PASS("LoginFailedPass"),
        LOGIN_ERROR_CODE("LoginFailedCode"),

        LOGIN_ERROR_SSO("LoginFailedSso"),
        LOGIN_ERROR_OIDC("LoginFailedOidc"),

        LOGIN_ERROR_RESET("LoginFailedReset"),
        LOGIN_ERROR_PASS_HELP("LoginFailedPassHelp"),
        LOGIN_ERROR_CODE_HELP("LoginFailedCodeHelp"),
        LOGIN_ERROR_RESET_HELP("LoginFailedResetHelp"),
        LOGIN_EMPTY_PASS("EmptySipPass"),
        LOGIN_NEW_USER("LoginClickBuy"),
        LOGIN_MAYBE_LK_NUMBER("LoginTryLK"),

        /**
         * FeedbackBad itself bumps no counter. Only the five reason variants below add to
         * dislikeSent, while FeedbackGood adds to likeSent.
         */
        CALL_FEEDBACK_DISLIKE("FeedbackBad"),
        CALL_FEEDBACK_LIKE("FeedbackGood"),

        CALL_FEEDBACK_DISLIKE_HARDTOHEAR("FeedbackBad_HardToHear"),
        CALL_FEEDBACK_DISLIKE_BROKENCONNECTION("FeedbackBad_BrokenConnection"),
        CALL_FEEDBACK_DISLIKE_NOTHEARME("FeedbackBad_NotHearMe"),
        CALL_FEEDBACK_DISLIKE_HEARNOISES("FeedbackBad_HearNoises"),
        CALL_FEEDBACK_DISLIKE_OTHEROPTION("FeedbackBad_OtherOption"),
        CALL_FEEDBACK_REQUEST("FeedbackRequest"),
        CALL_FEEDBACK_CANCEL("FeedbackCancel"),
        CALL_FEEDBACK_TIMEOUT("FeedbackCancelTimeout"),
        CALL_FEEDBACK_BANNER_CLICK("Click_banner_vcs"),

        /**
         * These two call errors, SIP_ERROR and the four numbered SIP errors are the only events
         * that the no-extra-data reportEvent also forwards to Statistics.
         */
        CALL_ERROR_AFTER_PUSH("ErrorAfterVoipPush"),
        CALL_ERROR_AFTER_MAKE_CALL("ErrorAfterMakeCall2"),
        CALL_INVALID_MAKE_CALL("InvalidMakeCall"),
        CALL_NO_CONNECTION_MAKE_CALL("NoConnectionMakeCall"),

        AK_SHOW("ak_showContact"),
        AK_CALL("ak_callContact"),
        AK_NEW("ak_createContact"),
        AK_UPDATE("ak_editContact"),
        AK_DELETE("ak_delContact"),

        OTHER_AD("clickCrossAD"),
        CHANNEL_DESCRIPTION("descriptionChanged"),
        SHOW_SHARED_FILES("ShowSharedFiles"),
        SHOW_SHARED_LINKS("ShowSharedLinks"),

        VCS_INCOMING("vcs_incomingVideoCall"),
        VCS_ANSWERED("vcs_receiveVideoCall"),
        VCS_MAKE_FROM_PRIVATE("vcs_startOneChatVideoCall"),
        VCS_MAKE_FROM_GROUP("vcs_startGroupChatVideoCall "), // он реально завершается на пробел!!
        VCS_MAKE_FROM_PRIVATE_PROFILE("vcs_startOneProfileVideoCall"),
        VCS_MAKE_FROM_GROUP_PROFILE("vcs_startGroupProfileVideoCall"),
        VCS_MAKE_FROM_CALL_HISTORY("vcs_startFromCallHistory"),

        VCS_GROUPCHAT_START_JOIN("vcs_groupchat_startWithJoin"),
        VCS_GROUPCHAT_START_INVITE("vcs_groupchat_startWithInvite"),

        VCS_NOISE_SUPPRESSION_OFF("Noise Cancellation Off"),

        VCS_HAND_UP("vcs_hand_up"),
        VCS_HAND_DOWN("vcs_hand_down"),
        VCS_ADD_PARTICIPANTS("vcs_add participants"),

        CALLBACK_CONTACT("CallBack_Contact"),
        CALLBACK_HISTORY("CallBack_History"),
        CALLBACK_CALL_DETAILS("CallBack_HistoryCall"),
        CALLBACK_DIALPAD("CallBack_Dialer"),

        GSM_CALL_CONTACT("GSMCall_Contact"),
        GSM_CALL_HISTORY("GSMCall_History"),
        GSM_CALL_DETAILS("GSMCall_HistoryCall"),
        GSM_CALL_DIALPAD("GSMCall_Dialer"),

        SIP_WAITING("PjSip_Waiting"),
        SIP_ERROR("PjSip_Error"),
        /**
         * This is a prefix rather than a complete event name: reportSipError appends the raw code
         * to it. For example, code 404 is reported as "PjSip_Error_404".
         */
        SIP_ERROR_X("PjSip_Error_"),

        /**
         * These four codes are the ones that reportSipError maps explicitly. Every other code,
         * apart from -1, gets a name built from the prefix above.
         */
        SIP_ERROR_70018("PjSip_Error_70018"),
        SIP_ERROR_120032("PjSip_Error_120032"),
        SIP_ERROR_120057("PjSip_Error_120057"),
        SIP_ERROR_120001("PjSip_Error_120001"),

        EMAIL_NOTIFICATION_NO("Email_disable"),
        EMAIL_NOTIFICATION_1D("Email_enable_1day"),
        EMAIL_NOTIFICATION_3D("Email_enable_3day"),
        EMAIL_NOTIFICATION_7D("Email_enable_7day"),
        SHARED_FILES("Shared_Files"),
        SHARED_LINKS("Shared_Links"),

        // Отчет об ошибке
        ACTION_BUGREPORT("sentReport"),
        /**
         * Unlike ACTION_BUGREPORT, which adds to reportSent, this variant bumps no profile
         * counter.
         */
        ACTION_BUGREPORT_OUTGOING_CALL("sentReport_outgoingcall"),
        BPM_FROM_SETTINGS("BPMOpen"),
        BPM_FROM_CHATLIST("BPMfromChat"),
        BPM_FROM_PUSH("BPMfromPush"),
        BPM_NEW_TICKET("BPMNewApplication"),

        // Оценка приложения
        RATE_APP_1("LikeMangoTalker_1star"),
        RATE_APP_2("LikeMangoTalker_2stars"),
        RATE_APP_3("LikeMangoTalker_3stars"),
        RATE_APP_4("LikeMangoTalker_4stars"),
        RATE_APP_5("LikeMangoTalker_5stars"),

        // Аналитика OPUS
        ACTION_OPUS_FOR_MANGO("OpusEnabledForMango"),
        ACTION_OPUS_BY_SERVER_FLAG("OpusEnabledFromFlag"),
        ACTION_DEFAULT_CODECS_BY_SERVER_FLAG("OpusDisableFromFlag"),
        ACTION_OPUS_FOR_RUNA("OpusEnabledForRuna"),
        ACTION_OPUS_FOR_ALL("enableOpusAll"),

        // Голосовые сообщения
        VOICE_SENT("Voice_send"),
        VOICE_RECIEVED("Voice_recieve"),
        VOICE_RECORD("Voice_record"),
        VOICE_RECORD_LOCK("Voice_lock"),
        VOICE_CANCEL("Voice_cancel"),
        VOICE_DOWNLOAD("Voice_download"),
        VOICE_PLAY("Voice_play"),
        VOICE_PAUSE("Voice_pause"),

        // Keep alive
        KEEP_ALIVE_ON("DirectConnectionEnabledFromFlag"),
        KEEP_ALIVE_OFF("DirectConnectionDisabledFromFlag"),

        // Статистика по кодекам
        CODEC_OUT_EXTERNAL("makeExternalCall_codec"),
        CODEC_OUT_INTERNAL("makeInternalCall_codec"),
        CODEC_IN_EXTERNAL("incomingExternalCall_codec"),
        CODEC_IN_INTERNAL("incomingInternalCall_codec"),

        PERMISSION_BOARD_1("Onboarding_showscreen_tech1"),
        PERMISSION_BOARD_2("Onboarding_showscreen_tech2"),
        PERMISSION_BOARD_3("Onboarding_showscreen_tech3"),
        PERMISSION_BOARD_BATTERY("Onboarding_switchoff_battery"),
        PERMISSION_BOARD_OVERLAY("Onboarding_allow_overanotherapps"),

        SIP_PORT_FROM_FLAG("SIPPortFromFlag"),

        AUTO_USE_ALT_PORT_ON("AutoUseAltPort_on"),
        AUTO_USE_ALT_PORT_OFF("AutoUseAltPort_off"),
        AUTO_PORT_STATIC_ON("AutoPortStatic_on"),
        AUTO_PORT_STATIC_OFF("AutoPortStatic_off"),
        SIP_TCP_ENABLE("tcp_enable"),
        SIP_TCP_DISABLE("tcp_disable"),

        CONFERENCES_JOIN_VIDEO("Conference_enter_vcs"),
        CONFERENCES_ROOM_PROMO("Conference_promo_room"),
        CONFERENCES_ROOM_CREATE("Conference_create_room"),
        CONFERENCES_AUDIO_CREATE("Conference_create_acs"),

        // Оценка приложения
        RATE_APP_FROM_SERVER("RateAppEnabledFromFlag"),
        RATE_APP_SHOW("DoULikeMtalker_show"),
        RATE_APP_YES("DoULikeMtalker_yes"),
        RATE_APP_NO("DoULikeMtalker_no"),

        CHECK_SYNC_CHATS("IncorrectCountChats"),
        CHECK_SYNC_WEBCHATS("IncorrectCountWebChats"),
        DEADLOCK("deadlock"),

        /**
         * Ошибка дедлока начавшаяся при совершении вызова
         */
        DEADLOCK_MAKE_CALL("deadlock_makeCall"),

        /** Ошибка дедлока начавшаяся при получении вызова */
        DEADLOCK_INCOMING_CALL("deadlock_receiveCall"),

        CHAT_LINK_COPY("copying_link"),
        CHAT_LINK_REVOKE("revoking_link"),
        CHAT_LINK_JOIN("joining_chat"),
        CHAT_PUBLIC_JOIN("joining_public_chat"),

        COMPLAIN_RECENTCALLS("Complaint_history_send"),
        COMPLAIN_CALL_DETAILS("Complaint_history_card"),
        COMPLAIN_MSG("Complaint_history_card"),

        COMPLAIN_CALL_NO_INCOMING("Complaint_NotGetCall"),
        COMPLAIN_CALL_CANT_ANSWER("Complaint_NotAcceptCall"),
        COMPLAIN_CALL_QUALITY("Complaint_BadQuality"),
        COMPLAIN_CALL_REMOTE_NOT_HEAR("Complaint_NotHearMe"),
        COMPLAIN_CALL_LOCAL_NOT_HEAR("Complaint_HardToHear"),
        COMPLAIN_CALL_NOISE("Complaint_HearNoises"),
        COMPLAIN_CALL_INTERMIT("Complaint_BrokenConnection"),
        COMPLAIN_CALL_OTHER("Complaint_callOther"),

        COMPLAIN_MSG_NOPUSH("Complaint_msgNoPush"),
        COMPLAIN_MSG_MISSED("Complaint_msgNotDelivered"),
        COMPLAIN_MSG_OTHER("Complaint_msgOther"),

        DTMF_CLICK("DTMF_click"),
        DTMF_RFC_SET("DTMF_RFC_set"),
        DTMF_INBAND_SET("DTMF_Inband_set"),

        REACTIONS_REACT("SendReaction"),
        REACTIONS_VIEW("RequestReactionDetails"),

        AUTH_REBUILD_TOKEN("Auth_BuildNewToken"),
        AUTH_REBUILD_TOKEN_FAILED("Auth_BuildNewToken_failed"),

        CHAT_GROUP_SHOW("chat_group_open"),
        CHAT_GROUP_TOGGLE("chat_group_toggle"),
        CHAT_GROUP_EDIT("chat_group_toggle_change"),

        //endregion
    }

    /**
     * As a data class it compares by value, so the != check in updateProfileSettings compares all
     * four booleans, and a settings object that differs in any one flag counts as changed.
     */
    data class ProfileSettings(
        val enableDirectConnect: Boolean,
        val enableOnlyOpus: Boolean,
        val useAltPort: Boolean,
        val staticPort: Boolean,
    )

    /**
     * Only start sets this, and nothing in the object clears it. Every call to the SDK is skipped
     * while it is false.
     */
    private var isRunning = false
    /**
     * Holds the settings last given to newProfile, or last accepted by updateProfileSettings.
     * Because the initial value is all false, a first update that is also all false sends nothing.
     */
    private var profileSettings: ProfileSettings = ProfileSettings(
        enableDirectConnect = false,
        enableOnlyOpus = false,
        useAltPort = false,
        staticPort = false,
    )

    /**
     * Sets the flag first, then activates the SDK. The API key is picked by the yandexProdKey
     * build flag. Java and native crash reporting are both switched off, so the SDK receives only
     * events, activity tracking and profiles from this code.
     */
    fun start(application: Application) {
        isRunning = true

        val config = YandexMetricaConfig
            .newConfigBuilder(
                if (BuildType.devFeatures.metrica.yandexProdKey) {
                    "YOUR_YANDEX_METRICA_PROD_API_KEY"
                } else {
                    "YOUR_YANDEX_METRICA_DEBUG_API_KEY"
                }
            )
            .withCrashReporting(false)
            .withNativeCrashReporting(false)
            .build()

        YandexMetrica.activate(application, config)
        // Turns on the SDK's automatic activity tracking for the whole application.
        YandexMetrica.enableActivityAutoTracking(application)
    }

    /**
     * Sends an empty profile ID and an empty profile. The cached profileSettings stays as it is,
     * so a later updateProfileSettings call with the same values sends nothing.
     */
    fun resetProfile() {
        if (!isRunning) {
            return
        }

        YandexMetrica.setUserProfileID("")
        YandexMetrica.reportUserProfile(UserProfile.newBuilder().build())
    }

    /**
     * Caches settings even when the SDK is not running, so updateProfileSettings later compares
     * against them. Then it sets the profile ID and sends the full attribute set in one report.
     * The browser attributes are added only when they can be found.
     */
    fun newProfile(
        productId: String,
        accountId: String,
        abonentId: Long,
        settings: ProfileSettings,
    ) {
        profileSettings = settings

        // The ID is logged before the isRunning check, so it appears even when nothing is sent.
        Log.d(TAG, "#reportUserProfile abonentId=${abonentId}")

        if (!isRunning) {
            return
        }

        // The profile ID is the two IDs joined by a slash; for example, productId "p1" and
        // accountId "a7" give "p1/a7". abonentId is not part of the ID and travels only as a
        // string attribute.
        YandexMetrica.setUserProfileID("${productId}/${accountId}")
        // Suppresses deprecation warnings for the Attribute builder calls in this declaration. The
        // fixed eventVersion "2" is sent with every full profile.
        @Suppress("DEPRECATION")
        val builder = UserProfile
            .newBuilder()
            .apply(
                Attribute
                    .customString("productID")
                    .withValue(productId)
            )
            .apply(
                Attribute
                    .customString("accountID")
                    .withValue(accountId)
            )
            .apply(
                Attribute
                    .customString("abonentId")
                    .withValue(abonentId.toString())
            )
            .apply(
                Attribute
                    .customString("eventVersion")
                    .withValue("2")
            )
            .apply(
                Attribute
                    .customBoolean("enableDirectConnect")
                    .withValue(profileSettings.enableDirectConnect)
            )
            .apply(
                Attribute
                    .customBoolean("enableOnlyOpus")
                    .withValue(profileSettings.enableOnlyOpus)
            )
            .apply(
                Attribute
                    .customBoolean("useAltPort")
                    .withValue(profileSettings.useAltPort)
            )
            .apply(
                Attribute
                    .customBoolean("staticPort")
                    .withValue(profileSettings.staticPort)
            )

        // The browser lookup sits in a try block, so any failure, such as the package vanishing
        // before getPackageInfo, loses only the two browser attributes. The profile is still
        // reported below.
        try {
            val app = App.instance
            // Asks the androidx Custom Tabs helper for a browser package that supports Custom
            // Tabs. A null result skips both browser attributes.
            val allowedBrowser = CustomTabsClient.getPackageName(app, null)
            if (allowedBrowser != null) {
                // A null versionName is sent as the text "(null)", so the attribute always carries
                // a value once a browser is found.
                val browserVersion = app.packageManager
                    .getPackageInfo(allowedBrowser, 0)
                    .versionName ?: "(null)"
                builder.apply(
                    Attribute
                        .customString("browserID")
                        .withValue(allowedBrowser)
                )
                builder.apply(
                    Attribute
                        .customString("browserVersion")
                        .withValue(browserVersion)
                )
            }
        } catch (e: Throwable) {
            Log.e(getNameTag(Metrica::class), e)
        }

        YandexMetrica.reportUserProfile(builder.build())
    }

    /**
     * Sends only the four boolean attributes, and only when they differ from the cache. Other
     * profile attributes are not included in this report. When the SDK is not running, it returns
     * before the cache is touched.
     */
    fun updateProfileSettings(newSettings: ProfileSettings) {
        if (!isRunning) {
            return
        }

        if (profileSettings != newSettings) {
            profileSettings = newSettings

            val builder: UserProfile.Builder = UserProfile.newBuilder()
            @Suppress("DEPRECATION")
            builder
                .apply(
                    Attribute
                        .customBoolean("enableDirectConnect")
                        .withValue(profileSettings.enableDirectConnect)
                )
                .apply(
                    Attribute
                        .customBoolean("enableOnlyOpus")
                        .withValue(profileSettings.enableOnlyOpus)
                )
                .apply(
                    Attribute
                        .customBoolean("useAltPort")
                        .withValue(profileSettings.useAltPort)
                )
                .apply(
                    Attribute
                        .customBoolean("staticPort")
                        .withValue(profileSettings.staticPort)
                )

            YandexMetrica.reportUserProfile(builder.build())
        }
    }

    /**
     * Maps a subset of events to counter names and adds 1.0 to the matching profile counter. Any
     * other event leaves through the else branch, and nothing is sent for it. All three
     * reportEvent overloads call it, but only while the SDK is running.
     */
    private fun reportProfileCounter(event: Events) {
        val counterName = when (event) {
            Events.MAKE_CALL_INTERNAL -> "internalCallMake"

            Events.MAKE_CALL_EXTERNAL -> "externalCallMake"

            Events.ACTION_BUGREPORT -> "reportSent"

            Events.SEND_SMS -> "smsSent"

            Events.SEND_MSG_PRIVATE,
            Events.SEND_MSG_GROUP,
            Events.SEND_MSG_CHANNEL,
                -> "msgSent"

            Events.ANSWERED_CALL -> "callReceive"

            Events.CALL_FEEDBACK_LIKE -> "likeSent"

            Events.CALL_FEEDBACK_DISLIKE_HARDTOHEAR,
            Events.CALL_FEEDBACK_DISLIKE_BROKENCONNECTION,
            Events.CALL_FEEDBACK_DISLIKE_NOTHEARME,
            Events.CALL_FEEDBACK_DISLIKE_HEARNOISES,
            Events.CALL_FEEDBACK_DISLIKE_OTHEROPTION,
                -> "dislikeSent"

            else -> return
        }

        // Suppresses the deprecation warning for the builder creation and the counter attribute
        // call. A new builder is made for each call, so each report carries exactly one counter
        // delta.
        @Suppress("DEPRECATION")
        val builder: UserProfile.Builder = UserProfile.newBuilder()
        builder
            .apply(
                Attribute
                    .customCounter(counterName)
                    .withDelta(1.0)
            )

        YandexMetrica.reportUserProfile(builder.build())

        Log.d(TAG, "#reportProfileCounter ${event.eventName} +1")
    }

    /**
     * Does nothing when Statistics is not registered in Injekt. It does not check isRunning, so
     * errors reach Statistics even before start.
     */
    private fun sendStatisticError(name: String) {
        val statistics: Statistics = Injekt.getOrNull<Statistics>() ?: return
        statistics.reportErrorEvent(name, mySipAccount)
    }

    /**
     * The logging and the Statistics forwarding below happen whether or not the SDK is running;
     * only the SDK event and the counter depend on isRunning.
     */
    fun reportEvent(event: Events) {
        Log.d(TAG, event.eventName)

        if (isRunning) {
            YandexMetrica.reportEvent(event.eventName, emptyMap<String, Any>())
            reportProfileCounter(event)
        }

        // SIP_ERROR_X is not listed, because its full name only exists inside reportSipError,
        // which forwards that name itself.
        when (event) {
            Events.CALL_ERROR_AFTER_MAKE_CALL,
            Events.CALL_ERROR_AFTER_PUSH,
            Events.SIP_ERROR,
            Events.SIP_ERROR_70018,
            Events.SIP_ERROR_120001,
            Events.SIP_ERROR_120032,
            Events.SIP_ERROR_120057,
                -> sendStatisticError(event.eventName)

            else -> {
                // ничего
            }
        }
    }

    /**
     * Code -1 maps to the generic SIP_ERROR, and the four known codes map to their own constants;
     * these all go through reportEvent, which forwards them to Statistics. Any other code, say
     * 404, becomes "PjSip_Error_404", is sent to the SDK if it is running, and is always
     * forwarded. Names built this way bump no profile counter.
     */
    fun reportSipError(errorCode: Int) {
        when (errorCode) {
            -1 -> reportEvent(Events.SIP_ERROR)
            70018 -> reportEvent(Events.SIP_ERROR_70018)
            120032 -> reportEvent(Events.SIP_ERROR_120032)
            120057 -> reportEvent(Events.SIP_ERROR_120057)
            120001 -> reportEvent(Events.SIP_ERROR_120001)
            else -> {
                Log.d(TAG, "${Events.SIP_ERROR_X.eventName}${errorCode}")
                if (isRunning) {
                    YandexMetrica.reportEvent(
                        "${Events.SIP_ERROR_X.eventName}${errorCode}",
                        emptyMap<String, Any>()
                    )
                }
                sendStatisticError("${Events.SIP_ERROR_X.eventName}${errorCode}")
            }
        }
    }

    /**
     * Sends a single key–value pair as the event parameters. Unlike the no-extra-data overload, it
     * never forwards to Statistics, and it logs through Log.p.
     */
    fun reportEvent(event: Events, key: String, value: String) {
        Log.p(TAG, "${event.eventName} : $key => $value")

        if (isRunning) {
            YandexMetrica.reportEvent(event.eventName, mapOf(key to value))
            reportProfileCounter(event)
        }
    }

    /**
     * The map is passed to the SDK exactly as it is given, including any null values. As with the
     * key–value overload, nothing is forwarded to Statistics.
     */
    fun reportEvent(event: Events, values: Map<String, Any?>) {
        Log.p(TAG, "${event.eventName} : $values")

        if (isRunning) {
            YandexMetrica.reportEvent(event.eventName, values)
            reportProfileCounter(event)
        }
    }

    /**
     * Notification channels only exist from API 26 on, so it does nothing on older devices.
     * Channels use default importance, and any error from the system service is swallowed.
     */
    private fun createNotificationChannel(name: String, id: String, silent: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val channel = NotificationChannel(
            id,
            name,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // A silent channel gets no vibration, and a null sound URI so that it plays no sound.
        if (silent) {
            channel.enableVibration(false)
            channel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT)
        }

        try {
            val notificationManager: NotificationManager =
                App
                    .instance
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            notificationManager.createNotificationChannel(channel)
        } catch (e: Exception) {
        }
    }

    /**
     * Models only the part of the push payload that is read here: the object under "d" and its
     * "ac" string. When "ac" is missing, channel is null.
     */
    @Serializable
    class YandexPushMessage(
        @SerialName("d")
        val params: Params,
    ) {
        @Serializable
        class Params(
            @SerialName("ac")
            val channel: String? = null,
        )
    }

    /** Создать каналы нотификаций одним пушем.
     * [yamp] - JSON вида
     *
     * { ...
     *   "d": {
     *     "ac": "channel1#Service1.Silent",
     * ...
     * }
     *
     * Во вложенном поле параметров нас интересует только id канала.
     */
    fun createNotificationChannels(yamp: String) {
        // An empty string, a JSON null (allowed by the nullable serializer) or a parse failure all
        // end in null, and the Elvis return then exits without creating a channel. Whether extra
        // keys in the payload parse depends on the shared json configuration.
        val data: YandexPushMessage = try {
            if (yamp.isNotEmpty()) {
                json.decodeFromString(YandexPushMessage.serializer().nullable, yamp)
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w(YandexPushMessage::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
            null
        } ?: return
        // With no "ac" value, the fallback ID and the name "Default" are used. With
        // "channel1#Service1.Silent", the whole string becomes the ID and the name becomes
        // "Service1.Silent". A value with no '#', such as "news", gives "news" for both, because
        // substringAfter returns the whole string when the delimiter is missing.
        val channelId: String = data.params.channel ?: "yandex_metrica_push_v2"
        val channelName: String =
            data.params.channel?.substringAfter('#') ?: "Default"
        // Silence depends on the ID, not the name. The fallback ID does not contain ".Silent", so
        // a channel created without "ac" always makes sound.
        val isSilent = channelId.contains(".Silent")

        createNotificationChannel(channelName, channelId, isSilent)
    }
}
