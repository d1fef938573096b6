/*
 * Keeps the server-supplied feature toggles in shared preferences and turns them into typed flags
 * that the rest of the app reads. change maps the raw toggle strings onto known ToggleName
 * constants and drops the product-level ones unless the server sent the deprecation flag. It hands
 * the result to saveToggles, which stores the raw strings and notifies listeners. It then passes
 * the surviving product-level values to applyProductState, which updates the SIP part of the
 * global app settings and the single boolean and rateApp preferences. The in-memory toggles set is
 * read from storage once, at construction, and afterwards only change and eraseAll replace it.
 */
package ellevio.config

import android.content.Context
import ellevio.classes.EnumCompanion
import ellevio.classes.Listeners
import ellevio.config.ServerTogglesPreferences.ToggleLevel.PRODUCT
import ellevio.config.ServerTogglesPreferences.ToggleLevel.SERVER
import ellevio.settings
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.singletons.Metrica.Events

class ServerTogglesPreferences(context: Context) : Preferences(context,
    SharedPreferenceNames.ServerFeatures
) {

    /**
     * Fans each change out to the registered listeners; registrations live only in memory.
     */
    private val notifier =
        ToggleNotifier()

    /**
     * Raw toggle strings as last received, unknown names included; null until the first save, so
     * the first comparison in saveToggles always differs.
     */
    private var togglesValue by OptStringSetPreference()

    /**
     * Only the toggles that map to a ToggleName, built once from the stored strings when the
     * instance is created.
     */
    private var toggles: Set<ToggleName> = run {
        togglesValue?.mapNotNull { ToggleName.byOrdinal(it) }?.toSet() ?: emptySet()
    }

    /**
     * When true the user has chosen keep-alive themselves, so the keep-alive product toggles leave
     * the SIP setting alone.
     */
    var sipKeepAliveByUser by BoolPreference(false)

    /**
     * Set and cleared by the tcp_show product toggles and reset by eraseAll.
     */
    var sipShowTCP by BoolPreference(false)

    var sipCallCheck by BoolPreference(false)

    /**
     * Stored as the FeatureState name so it fits a string preference; read and written through
     * rateApp.
     */
    private var rateAppValue by StringPreference(FeatureState.OFF.name)

    /**
     * This flag and the ones below are written only by applyProductState, each recomputed on every
     * non-empty call, so a toggle missing from the set returns its flag to false (here to true,
     * since video is on unless disabled).
     */
    var hasVideoOption by BoolPreference(true)
        private set

    var useVkCalls by BoolPreference(false)
        private set

    var canRecordVks by BoolPreference(false)
        private set

    var useVksChats by BoolPreference(false)
        private set

    var useFax by BoolPreference(true)
        private set

    var useBpm by BoolPreference(false)
        private set

    var showPingQuality by BoolPreference(false)
        private set


    var forceKeepAliveRegister by BoolPreference(false)
        private set
    /**
     * Updated by applyProductState, but the public value below reads it only at construction, so a
     * change takes effect in a new instance.
     */
    private var _useVcsRendererLogs by BoolPreference(false)
    // evaluated once, when the preferences are created
    val useVcsRendererLogs =
        BuildType.devFeatures.vkVcs.debugParticipantVideo && _useVcsRendererLogs

    var useMessageComment by BoolPreference(false)
        private set

    fun addListener(listener: Listener) {
        notifier.addListener(listener)
    }

    fun removeListener(listener: Listener) {
        notifier.removeListener(listener)
    }

    /**
     * The in-memory set is always replaced, but storage and listeners are touched only when the
     * raw strings differ from the stored ones; listeners get the old and new known sets, not the
     * raw strings.
     */
    private fun saveToggles(all: Array<String>, known: Set<ToggleName>) {
        val old = toggles
        toggles = known

        val allSet = all.toSet()
        if (allSet != togglesValue) {
            togglesValue = allSet
            notifier.onChanged(old, known)
        }
    }

    /**
     * Throws IllegalArgumentException for a non-server feature. STATISTICS is always reported
     * present, and SIP_DEVICE_ID is on by default: with toggles {POLLS} it returns true, with
     * {NO_SIP_DEVICE_ID} false.
     */
    fun hasServerFeature(feature: ToggleName): Boolean {
        require(feature.level == ToggleLevel.SERVER)
        if (feature == ToggleName.STATISTICS)
            return true

        if (feature == ToggleName.SIP_DEVICE_ID)
            return ToggleName.NO_SIP_DEVICE_ID !in toggles

        return feature in toggles
    }

    /**
     * Example: ["polls","rate_app","xyz"] yields {POLLS} without the deprecation flag, so
     * applyProductState gets an empty set and changes nothing; adding "deprecate_get_for_product"
     * keeps RATE_APP and passes {"rate_app"} on.
     */
    fun change(new: Array<String>) {

        // unknown toggle names are skipped
        var newKnownFeatures =
            new.mapNotNull { ToggleName.byOrdinal(it) }.toSet()

        if (ToggleName.PRODUCT_REQUEST_DEPRECATED !in newKnownFeatures) {
            // without the deprecation flag keep only server-level features
            newKnownFeatures = newKnownFeatures.filter { it.level == ToggleLevel.SERVER }
                .toSet()
        }

        Log.d(TAG, "#changed [${new.joinToString()}]")

        // Must run before applyProductState's argument is built, because that argument is read
        // from the freshly replaced toggles set.
        saveToggles(new, newKnownFeatures)

        applyProductState(toggles.filter { it.level == ToggleLevel.PRODUCT }.map { it.value }
            .toSet())
    }

    /**
     * An empty set returns at once and leaves every flag as it was. If both keep-alive toggles
     * arrive together, or both TCP toggles do, the conflict is logged and neither side of that
     * pair is applied.
     */
    fun applyProductState(productFeatures: Set<String>) {
        if (productFeatures.isEmpty())
            return
        val keepAliveOn = productFeatures.contains(ToggleName.KEEP_ALIVE_ON.value)
        val keepAliveOff = productFeatures.contains(ToggleName.KEEP_ALIVE_OFF.value)
        if (keepAliveOn && keepAliveOff) {
            Log.wtf(TAG, "toggle conflict: directConnection_on + directConnection_off")
        } else {
            // Switches keep-alive on only when the user hasn't set it and it is currently off, so
            // the metrics event fires only on a real change.
            if (keepAliveOn && !sipKeepAliveByUser && settings.appSettings.sip.keepAlive.not()) {
                settings.appSettings =
                    settings.appSettings.modifySip {
                        it.keepAlive = true
                    }
                Metrica.reportEvent(Events.KEEP_ALIVE_ON)
            }
            if (keepAliveOff && !sipKeepAliveByUser && settings.appSettings.sip.keepAlive) {
                settings.appSettings = settings.appSettings.modifySip {
                    it.keepAlive = false
                }
                Metrica.reportEvent(Events.KEEP_ALIVE_OFF)
            }
        }
        val tcpOn = productFeatures.contains(ToggleName.ALLOW_TCP.value)
        val tcpOff = productFeatures.contains(ToggleName.DISALLOW_TCP.value)
        if (tcpOn && tcpOff) {
            Log.wtf(TAG, "toggle conflict: tcp_show_on + tcp_show_off")
        } else {
            // Showing TCP only flips the flag. Hiding it also turns off TCP in both the user and
            // automatic SIP configs, and the settings are rewritten only if either one had it on.
            if (tcpOn && !sipShowTCP) {
                Log.d(TAG, "#sip tcp show: on, feature: $sipShowTCP")
                sipShowTCP = true
            }
            if (tcpOff && sipShowTCP) {
                Log.d(TAG, "#sip tcp show: off, feature: $sipShowTCP")
                sipShowTCP = false
                if (
                    settings.appSettings.sip.userConfig.useTCP ||
                    settings.appSettings.sip.autoConfig.useTCP
                ) {
                    settings.appSettings = settings.appSettings.modifySip {
                        it.userConfig.useTCP = false
                        it.autoConfig.useTCP = false
                    }
                }
            }
        }

        // Unlike keep-alive, this is overwritten on each call, so a missing toggle clears any
        // value set elsewhere.
        sipCallCheck = productFeatures.contains(ToggleName.SIP_CALL_CHECK.value)

        val rateAppOn = productFeatures.contains(ToggleName.RATE_APP.value)
        // ON and APPLIED both survive a repeated rate_app; only OFF moves to ON and reports the
        // event. Without rate_app the state returns to OFF, even from APPLIED.
        if (rateAppOn && rateApp == FeatureState.OFF) {
            rateApp = FeatureState.ON
            Metrica.reportEvent(Events.RATE_APP_FROM_SERVER)
        } else if (rateAppOn.not()) {
            rateApp = FeatureState.OFF
        }

        hasVideoOption = ToggleName.VIDEO_DISABLED.value !in productFeatures
        useVkCalls = ToggleName.USE_VK_CALLS.value in productFeatures
        canRecordVks = ToggleName.CAN_RECORD_VKS.value in productFeatures
        useVksChats = ToggleName.USE_VKS_CHATS.value in productFeatures
        useFax = ToggleName.USE_FAX.value in productFeatures
        useBpm = ToggleName.USE_BPM.value in productFeatures
        forceKeepAliveRegister = ToggleName.FORCE_KEEPALIVE_REGISTER.value in productFeatures
        _useVcsRendererLogs = ToggleName.USE_VCS_RENDERER_LOGS.value in productFeatures
        useMessageComment = ToggleName.USE_MESSAGE_COMMENTS.value in productFeatures
        showPingQuality = ToggleName.SHOW_PING_QUALITY.value in productFeatures
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a FeatureState name; the
     * default is OFF.
     */
    var rateApp: FeatureState
        get() = FeatureState.valueOf(rateAppValue)
        set(value) {
            rateAppValue = value.name
        }


    /**
     * Clears the user choices and the in-memory toggles before calling the base eraseAll.
     */
    override fun eraseAll() {
        sipKeepAliveByUser = false
        sipShowTCP = false
        toggles = emptySet()
        applyProductState(emptySet())
        super.eraseAll()
    }

    enum class FeatureState {
        OFF, ON, APPLIED
    }

    /**
     * No ToggleName constant uses USER, and change keeps only SERVER entries unless the
     * deprecation flag is present.
     */
    enum class ToggleLevel {
        SERVER, PRODUCT, USER
    }

    /**
     * value is the string the server sends and the lookup key; level decides whether change keeps
     * the toggle without the deprecation flag.
     */
    enum class ToggleName(
        val value: String,
        val level: ToggleLevel,
    ) {
        WEBCHAT("webchats", SERVER),
        POLLS("polls", SERVER),
        MESSAGE_PIN("pinned_messages", SERVER),
        CHAT_LINK("join_links", SERVER),
        HISTORY_VISIBILITY("show_previous_history", SERVER),
        PRODUCT_REQUEST_DEPRECATED("deprecate_get_for_product", SERVER),
        STATISTICS("statistics", SERVER),
        SIP_DEVICE_ID("sip_device_id", SERVER),
        NO_SIP_DEVICE_ID("no_sip_device_id", SERVER),
        MESSAGE_REACTIONS("message_reactions", SERVER),
        SENTRY_CONFIG_SLA("SENTRY_CONFIG_SLA", SERVER),

        KEEP_ALIVE_ON("directConnection_on", PRODUCT),
        KEEP_ALIVE_OFF("directConnection_off", PRODUCT),

        ALLOW_TCP("tcp_show_on", PRODUCT),
        DISALLOW_TCP("tcp_show_off", PRODUCT),

        SIP_CALL_CHECK("sip_call_check", PRODUCT),

        RATE_APP("rate_app", PRODUCT),

        USE_VK_CALLS("use_vk_calls", PRODUCT),

        VIDEO_DISABLED("video_call_disabled", PRODUCT),

        CAN_RECORD_VKS("can_record_vks", PRODUCT),

        USE_VKS_CHATS("use_vks_chats", PRODUCT),

        SHOW_PING_QUALITY("show_ping_quality", PRODUCT),

        USE_FAX("use_fax", PRODUCT),

        USE_BPM("use_bpm", PRODUCT),

        USE_OIDC("use_mango_id", PRODUCT),
        ALLOW_OIDC("allow_mango_id", PRODUCT),
        HIDE_OIDC("hide_mango_id_login", PRODUCT),

        NEW_BADGE_PUBLIC_CHATS("new!public_chats", SERVER),

        FORCE_KEEPALIVE_REGISTER("force_keepalive_register", PRODUCT),

        USE_VCS_RENDERER_LOGS("use_vcs_renderer_logs", PRODUCT),

        USE_MESSAGE_COMMENTS("use_msg_comment", PRODUCT)
        ;

        /**
         * The lookup map is keyed by value, so each value must be unique; associateBy would keep
         * only the last constant for a duplicate.
         */
        companion object : EnumCompanion<ToggleName, String>(values().associateBy { it.value }) {}
    }

    /**
     * Receives the old and new sets of known toggles after a stored change.
     */
    fun interface Listener {
        fun onChanged(old: Set<ToggleName>, new: Set<ToggleName>)
    }

    /**
     * Is itself a Listener, so one onChanged call is forwarded to every registered listener in
     * turn.
     */
    class ToggleNotifier : Listeners<Listener>(), Listener {
        override fun onChanged(old: Set<ToggleName>, new: Set<ToggleName>) {
            _listeners.forEach { listener -> listener.onChanged(old, new) }
        }
    }

}
