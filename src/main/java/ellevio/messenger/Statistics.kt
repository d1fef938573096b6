package ellevio.messenger

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every enum value string below is the text that gets reported, so editing one changes the
 * recorded data even when the constant name stays.
 */
interface Statistics {

    fun startAppUsage()

    fun stopAppUsage()

    fun startOpenSpeed()

    /// sip: time since showed login screen
    /// mt: time when we got the pass from push until chats were synced
    fun setOpenSpeedDuration(mt: Long?, sip: Long?)

    /// Push notifications state:  true if on from start, false if off
    fun setOpenSpeedType(isSync: Boolean)

    /* Different ways of login */
    fun reportLoginEvent(type: LoginType, account: String)

    /* Duration of search functionality usage */
    fun reportSearch(type: SearchType, searchDelay: Long, networkDelay: Long?)

    /* Start/stop/get recording, share link, forwarding to chat and playing back */
    fun reportVcsRecordEvent(type: VcsRecordType, error: Throwable?)

    /* VCS usage status is reported after making VCS: generating link/creating group/launching call */
    fun reportVcsUsageEvent(type: VcsUsageType, error: VcsUsageError? = null, errorMessage: String? = null)

    /* Screen being opened */
    fun reportScreenOpenEvent(type: ScreenType)

    /* Opening login screen after reaching onboarding screen */
    fun reportOnboardingView(type: Onboarding)

    /* Basic fields are reported on each call quality event occurs during calls (good/bad) */
    fun reportCallQualityEvent(good: Boolean, data: Map<String, Any?>, contextId: Long)

    /* VCS/ACNF/VCNF usage */
    fun reportVideoCallsUsageEvent(type: VcsType)

    /* Codec actually used in call with particular type*/
    fun reportCodecUsageEvent(type: CallType, codec: String, contextId: Long)

    /* Error event should originate from single class and pass through as simple as possible.
     * The fields are : module/class, method and error description */
    fun reportErrorEvent(error: String, account: String)

    /* Stores stats to repo */
    fun pushEvents()
    fun resendOldEvents()
    fun eraseAll()

    /**
     * Values are untyped, so a reader must cast to whatever type the writer stored under that key.
     */
    fun putTransientMetric(key: TransientMetric, value: Any?)
    fun getTransientMetric(key: TransientMetric): Any?

    @Serializable
    class StatEvent(val type: StatEventType, val payload: JsonElement)

    enum class LoginType(val value: String) {
        BY_PASS(value = "auth_by_pass"),
        BY_RESET("auth_after_reset"),
        BY_CODE("auth_by_code"),
        BY_OIDC("auth_by_oidc"),
        BY_SSO("auth_by_sso")
    }

    /**
     * Values often differ from the constant names (ATTENDANT reports "secretary", DIALPAD reports
     * "dialer"), so a name cannot stand in for its value.
     */
    enum class ScreenType(val value: String) {
        PROFILE("profile"),
        CONTACTS("contacts"),
        CONFERENCES("audioConf"),
        ATTENDANT("secretary"),
        CHATS("chats"),
        DIALPAD("dialer"),
        CALLS("callsHistory");
    }

    enum class Onboarding(val value: String) {
        VIEW("onboardingView"),
        SKIP("onboardingSkip")
    }

    enum class SearchType(val value: String) {
        CALLS("calls"),
        MESSAGES("messages"),
        ADDRESS_BOOK("addressbook");
    }

    enum class VcsType(val value: String) {
        LINK("link"),
        GROUP("group_vcs"),
        P2P("vcs")
    }

    enum class VcsUsageType(val value: String) {
        CREATE_VIDEO_LINK("createVideoLink"),
        LAUNCH_VIDEO_CALL("launchVideoCall"),
        JOIN_VIDEO_CALL("joinVideoCall")
    }

    enum class VcsRecordType(val value: String) {
        START("start"),
        STOP("stop"),
        GET("get"),
        FORWARD("forward"),
        SHARE("share"),
        PLAY("play")
    }

    /**
     * OK sits among the error values, so a successful outcome can go through the same error
     * parameter.
     */
    enum class VcsUsageError(val value: String) {
        OK("ok"),
        ERROR_SERVER("error-server"),
        ERROR_CLIENT("error-client"),
        ERROR_NETWORK("error-network"),
        ERROR_GENERIC("error-generic")
    }

    /**
     * Values are short codes; for example, AUDIO_CONF reports "acnf".
     */
    enum class CallType(val value: String) {
        INCOMING("in"), OUTGOING("out"), CONSULT("consult"),
        BLIND("blind"),
        AUDIO_CONF("acnf"), VIDEO_CONF("vcnf")
    }

    /**
     * StatEvent is serializable and these constants set no serial names, so the constant names are
     * the serialized event types; renaming one changes what is stored.
     */
    enum class StatEventType {
        openSpeed,
        appUsage,
        messageDeliverySpeed,
        messageUsage,
        callsUsage,
        callQuality,
        appsInstall,
        logins, // different types of login
        codecUsage,
        videoCallsUsage, // VCS/ACNF/VCNF usage
        screenOpen, // screen being opened
        vcsUsage,
        error,
        onboardingView,
        onboardingSkip,
        listingSpeed,  /// time from opening particular screen until scroll is possible
        vcsRecordsUsage /// start / stop recording as well as forwarding, sharing, playback vcsFile
    }

}
