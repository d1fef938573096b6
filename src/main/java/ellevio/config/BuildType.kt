/*
 * Defines feature-flag presets for different builds and tracks the app version saved on the
 * device. Each flag group in DevFeatures gets its production values from its constructor defaults
 * and has a DEV preset in its companion. Several complete sets are built from these groups, and
 * devFeatures exposes one of them. For versions, getPreviousVersion reads the saved value from
 * shared preferences, isBuildLater compares two version strings by their last dotted part, and
 * updatePreviousVersion saves a new value so the next comparison starts from it.
 */
package ellevio.config

import android.content.Context
import com.pelmebex.talker.App
import ellevio.singletons.Log

object BuildType {
    /**
     * The preferences file name and key. PREFERENCE_UPGRADE_VERSION is not a key: it is the
     * version that getPreviousVersion returns for a logged-in user when nothing has been saved.
     */
    private const val PREFERENCE_NAME = "App.BuildType"
    private const val PREFERENCE_APP_VERSION = "app_version"
    private const val PREFERENCE_UPGRADE_VERSION = "1.0.4504"
    private const val USE_MY_FEATURES = false

    /**
     * Holds one flag group per area. Every property is a val, so a set cannot change after it is
     * built.
     */
    class DevFeatures(
        val vkVcs: VkVcsFeatures,
        val logs: LogFeatures,
        val login: LoginFeatures,
        val http: HttpFeatures,
        val metrica: MetricaFeatures,
        val contacts: ContactsFeatures,
        val push: PushFeatures,
        val ui: UIFeatures,
    ) {
        /**
         * The defaults are the production values. debugParticipantVideo is true by default, and
         * DEV differs from the defaults only by setting sessionIdRequired to true.
         */
        class VkVcsFeatures(
            val debug: Boolean = false,
            val disableParticipantPriority: Boolean = false,
            val debugParticipantVideo: Boolean = true,
            val newUI: Boolean = false,
            val sessionIdRequired: Boolean = false,
        ) {
            companion object {
                val DEV = VkVcsFeatures(
                    debug = false,
                    disableParticipantPriority = false,
                    debugParticipantVideo = true,
                    newUI = false,
                    sessionIdRequired = true
                )
            }
        }

        /**
         * DEV turns on guest vcs, the environment display and stored accounts, but leaves debugSSO
         * off.
         */
        class LoginFeatures(
            val debugSSO: Boolean = false,
            val enableGuestVcs: Boolean = false,
            val showEnvironment: Boolean = false,
            val storeAccounts: Boolean = false,
            ) {
            companion object {
                val DEV = LoginFeatures(
                    debugSSO = false,
                    enableGuestVcs = true,
                    showEnvironment = true,
                    storeAccounts = true,
                )
            }
        }

        /**
         * DEV differs from the defaults only in trustAllCertificates.
         */
        class HttpFeatures(
            val trustAllCertificates: Boolean = false,
            val debugStorage: Boolean = false,
            ) {
            companion object {
                val DEV = HttpFeatures(
                    trustAllCertificates = true,
                    debugStorage = false,
                )
            }
        }

        /**
         * Unlike the other groups, every default here is true. DEV keeps enableSentry on and turns
         * the other two flags off.
         */
        class MetricaFeatures(
            val enableSentry: Boolean = true,
            val yandexProdKey: Boolean = true,
            val sendAppStat: Boolean = true,
        ) {
            companion object {
                val DEV = MetricaFeatures(
                    enableSentry = true,
                    yandexProdKey = false,
                    sendAppStat = false
                )
            }
        }

        /**
         * DEV turns on showIds only.
         */
        class ContactsFeatures(
            val debug: Boolean = false,
            val showIds: Boolean = false,
            ) {
            companion object {
                val DEV = ContactsFeatures(
                    debug = false,
                    showIds =  true
                )
            }
        }

        class PushFeatures(
            val handleUnknownMessages: Boolean = false,
        ) {
            companion object {
                val DEV = PushFeatures(
                    handleUnknownMessages = true
                )
            }
        }

        class UIFeatures(
            val showSaveToMenu: Boolean = false
        ) {
            companion object {
                val DEV = UIFeatures(
                    showSaveToMenu = true
                )
            }
        }

        /**
         * DEV turns on every flag except showRealErrorText and showValidationExceptions, which
         * stay false.
         */
        class LogFeatures(
            val logcat: Boolean = false,
            val throwDebugExceptions: Boolean = false,
            val showExceptionAlerts: Boolean = false,
            val logsForTesters: Boolean = false,
            val showRealErrorText: Boolean = false,
            val showValidationExceptions: Boolean = false,
            val showSerializationExceptions: Boolean = false,
            val showBreakAsserts: Boolean = false,
            val enableProfiler: Boolean = false,
        ) {
            companion object {
                val DEV = LogFeatures(
                    logcat = true,
                    throwDebugExceptions = true,
                    logsForTesters = true,
                    showRealErrorText = false,
                    showExceptionAlerts = true,
                    showValidationExceptions = false,
                    showSerializationExceptions = true,
                    showBreakAsserts = true,
                    enableProfiler = true,
                )
            }
        }
    }

    /**
     * The inline vkVcs values match VkVcsFeatures.DEV, so this set holds the same values as
     * mbetaFeatures in every field.
     */
    private val debugFeatures = DevFeatures(
        vkVcs = DevFeatures.VkVcsFeatures(
            debug = false,
            disableParticipantPriority = false,
            debugParticipantVideo = true,
            newUI = false,
            sessionIdRequired = true,
        ),
        logs = DevFeatures.LogFeatures.DEV,
        login = DevFeatures.LoginFeatures.DEV,
        http = DevFeatures.HttpFeatures.DEV,
        metrica = DevFeatures.MetricaFeatures.DEV,
        contacts = DevFeatures.ContactsFeatures.DEV,
        push = DevFeatures.PushFeatures.DEV,
        ui = DevFeatures.UIFeatures.DEV,
    )

    private val mbetaFeatures = DevFeatures(
        vkVcs = DevFeatures.VkVcsFeatures.DEV,
        logs = DevFeatures.LogFeatures.DEV,
        login = DevFeatures.LoginFeatures.DEV,
        http = DevFeatures.HttpFeatures.DEV,
        metrica = DevFeatures.MetricaFeatures.DEV,
        contacts = DevFeatures.ContactsFeatures.DEV,
        push = DevFeatures.PushFeatures.DEV,
        ui = DevFeatures.UIFeatures.DEV,
    )

    /**
     * Uses only constructor defaults, so every flag takes its production value.
     */
    private val prodFeatures = DevFeatures(
        vkVcs = DevFeatures.VkVcsFeatures(),
        logs = DevFeatures.LogFeatures(),
        login = DevFeatures.LoginFeatures(),
        http = DevFeatures.HttpFeatures(),
        metrica = DevFeatures.MetricaFeatures(),
        contacts = DevFeatures.ContactsFeatures(),
        push = DevFeatures.PushFeatures(),
        ui = DevFeatures.UIFeatures()
    )

    /**
     * A compile-time constant, so it can be passed to updatePreviousVersion and compared in
     * isBuildLater without reading anything at runtime.
     */
    const val currentVersion = "1.0.10514"

    /**
     * When no version is saved, the fallback depends on the login state. A logged-in user gets
     * PREFERENCE_UPGRADE_VERSION, so an upgrade is still detected, and anyone else gets an empty
     * string. The elvis covers getString's nullable return.
     */
    fun getPreviousVersion(isLoggedIn: Boolean): String {
        return App.instance.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
            .getString(PREFERENCE_APP_VERSION, if (isLoggedIn) PREFERENCE_UPGRADE_VERSION else "") ?: ""
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background. A
     * getPreviousVersion call made right after this one therefore already sees newVersion.
     */
    fun updatePreviousVersion(newVersion: String) {
        App.instance.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
            .edit().putString(PREFERENCE_APP_VERSION, newVersion).apply()
    }

    /**
     * Only the part after the last dot is compared, and major and minor parts are ignored. For
     * example, "1.0.4504" to "1.0.10514" compares 4504 with 10514 and returns true. "1.0.9" to
     * "2.0.5" returns false, because 5 is not greater than 9.
     */
    fun isBuildLater(old: String, new: String): Boolean {
        Log.i("#app", "upgrade from $old to $new")
        // A last part that is not an integer counts as 1. A string with no dot is parsed whole, so
        // "7" counts as 7.
        val oldInt = old.substringAfterLast(".").toIntOrNull() ?: 1
        val newInt = new.substringAfterLast(".").toIntOrNull() ?: 1
        // A new build number of zero or below is never treated as later, whatever the old value
        // is.
        if (newInt <= 0) {
            return false
        }
        return newInt > oldInt
    }

    /**
     * Another complete set. Compared with the DEV presets, it turns on newUI, turns off guest vcs,
     * leaves several exception displays off and enables the profiler.
     */
    private val myFeatures = DevFeatures(
        vkVcs = DevFeatures.VkVcsFeatures(
            debug = false,
            disableParticipantPriority = false,
            debugParticipantVideo = true,
            newUI = true,
            sessionIdRequired = true,
        ),
        logs = DevFeatures.LogFeatures(
            logcat = true,
            throwDebugExceptions = false,
            logsForTesters = true,
            showRealErrorText = false,
            showValidationExceptions = false,
            showSerializationExceptions = false,
            showExceptionAlerts = false,
            showBreakAsserts = false,
            enableProfiler = true,
        ),
        login = DevFeatures.LoginFeatures(
            debugSSO = false,
            enableGuestVcs = false,
            showEnvironment = true,
            storeAccounts = true,
        ),
        push = DevFeatures.PushFeatures(
            handleUnknownMessages = true,
        ),
        http = DevFeatures.HttpFeatures.DEV,
        metrica = DevFeatures.MetricaFeatures(
            enableSentry = true,
            yandexProdKey = false,
            sendAppStat = false,
        ),
        contacts = DevFeatures.ContactsFeatures(
            debug = false,
            showIds = true,
        ),
        ui = DevFeatures.UIFeatures.DEV
    )

    /**
     * The set the rest of the program reads. It points at prodFeatures, so every flag has its
     * constructor default.
     */
    val devFeatures = prodFeatures
}
