/*
 * Keeps the call auth data (user token and id, session key, secret and endpoint) as JSON in
 * private shared preferences and builds one ConversationFactory whose OkApi reads that data
 * through providers each time the SDK asks. updateToken, resetToken, setServerConfig and eraseAll
 * change the stored state or server settings and then call factory.reset(), so new values are used
 * from then on. All SDK log output, SDK exceptions and RxJava errors pass through
 * removeSensitiveData, which masks the stored token, the session secret and any value that follows
 * a known secret name. Until setScreenCaptureIntent supplies an intent, the screen-capture
 * provider returns null.
 */
package ellevio.mango.vkcalls

import android.content.Context
import android.content.Intent

import io.reactivex.rxjava3.plugins.RxJavaPlugins

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import ru.ok.android.ext.OneLogger
import ru.ok.android.externcalls.sdk.Conversation
import ru.ok.android.externcalls.sdk.ConversationFactory
import ru.ok.android.externcalls.sdk.events.ConversationEventsListener
import ru.ok.android.externcalls.sdk.id.ParticipantId
import ru.ok.android.sdk.api.OkApi
import ru.ok.android.sdk.api.session.ApiSessionStore
import ru.ok.android.sdk.api.token.ApiTokenInfoProvider
import ru.ok.android.webrtc.RTCLog
import ru.ok.android.webrtc.RTCLogConfiguration
import ru.ok.android.webrtc.connection.BadNetworkIndicatorConfig
import ru.ok.android.webrtc.screenshare.ScreenCapturePermissionProvider

import ellevio.config.SharedPreferenceNames
import ellevio.log.VkSdkLog
import ellevio.mango.vkcalls.classes.AnimojiDataSupplierFix
import ellevio.mango.vkcalls.effects.CameraFrameEffect
import ellevio.singletons.Log

/**
 * Stores auth data and creates [ConversationFactory]
 */
class VkSdkWrapper(private val context: Context, private val deviceId: String) {
    companion object {
        private const val TAG = "VkSdkWrapper"
        private const val CLIENT_TYPE = "MTALKER"
        private const val STATE_KEY = "state"
        private const val NICK_KEY = "myNick"
        /**
         * Because this is a compile-time false, removeSensitiveData always takes the masking
         * branch.
         */
        private const val SHOW_SENSITIVE_DATA = false
    }

    /**
     * Changed only by setServerConfig; while the host and env stay null, the token provider falls
     * back to its default endpoint.
     */
    private var serverAppKey: String? = null
    private var serverAppEnv: String? = null
    private var serverAppHost: String? = null

    /**
     * ignoreUnknownKeys lets stored JSON with fields that State lacks still decode.
     */
    private val prefsSerializer = Json { ignoreUnknownKeys = true }
    private val prefs = context.getSharedPreferences(
        SharedPreferenceNames.Vks.value, Context.MODE_PRIVATE
    )

    /**
     * Read once at construction, and an absent key gives an empty State; a stored string that
     * fails to decode makes decodeFromString throw here. Writes go through saveState so memory and
     * preferences stay in step.
     */
    var state: State = prefs.getString(STATE_KEY, null)?.let {
        prefsSerializer.decodeFromString(State.serializer(), it)
    } ?: State()
        private set

    /**
     * The setter writes through with apply(), and setting null removes the key, since putString
     * with null acts as remove.
     */
    var myNick: String? = prefs.getString(NICK_KEY, null)
        set(nick) {
            field = nick
            prefs.edit().putString(NICK_KEY, nick).apply()
        }

    /**
     * Read on each log call, so it can be set after construction; it receives messages before
     * masking.
     */
    var logInterceptor: VideoCall.LogInterceptor? = null


    private val factory: ConversationFactory
    /**
     * Holds the last intent from setScreenCaptureIntent, and the SDK pulls it through
     * getPermissions.
     */
    private val internalScreenCaptureProvider = object : ScreenCapturePermissionProvider {
        var intent: Intent? = null

        override fun getPermissions(): Intent? {
            return intent
        }
    }

    /**
     * Auth data persisted as JSON in the preferences
     */
    @Serializable
    data class State(
        val myToken: String? = null,
        val myId: String? = null,
        val sessionKey: String? = null,
        val sessionSecret: String? = null,
        val apiEndpoint: String? = null
    )

    init {
        /**
         * Runs before the factory is built; the OneLogger app key is read once here, with the
         * literal as fallback when serverAppKey is null.
         */
        ConversationFactory.init(context)
        val appKey = serverAppKey ?: "APP_KEY_PLACEHOLDER"
        OneLogger.init(OneLogger.mkDefaultApiClient(appKey, deviceId))

        /**
         * The providers are lambdas that run on demand, so later changes to state or the server
         * fields reach the SDK without rebuilding okApi.
         */
        val okApi = OkApi.Builder()
            .setAppKeyProvider { serverAppKey ?: "APP_KEY_PLACEHOLDER" }
            .setSessionStore(object : ApiSessionStore {
                // A session is reported only while sessionKey is set; the secret and endpoint are
                // passed as stored and may be null.
                override fun getSessionInfo() = if (state.sessionKey != null) {
                    ApiSessionStore.SessionInfo(
                        state.sessionKey, state.sessionSecret, state.apiEndpoint
                    )
                } else {
                    null
                }

                // A null info clears all three session fields and keeps the token and id.
                override fun setSessionInfo(info: ApiSessionStore.SessionInfo?) {
                    saveState(
                        state.copy(
                            sessionKey = info?.sessionKey,
                            sessionSecret = info?.sessionSecret,
                            apiEndpoint = info?.apiEndpoint,
                        )
                    )
                }
            })
            .setTokenInfoProvider {
                val myToken = state.myToken
                // An explicit host wins over env; a null or unknown env falls to the else branch,
                // so with host null and env "TEST" the first URL is used.
                val endpoint = if (serverAppHost != null) {
                    serverAppHost
                } else {
                    when (serverAppEnv) {
                        "TEST" -> "https://apitest.ok.ru/api"
                        "AUTO" -> "https://api.mycdn.me"
                        "VIDEOTEST" -> "https://videotestapi.ok.ru"
                        else -> "https://calls.okcdn.ru"
                    }
                }

                // The token is null after resetToken or eraseAll.
                ApiTokenInfoProvider.Info(myToken, endpoint)
            }
            .setDeviceIdProvider { deviceId }
            .build()

        factory = ConversationFactory(okApi, context, CLIENT_TYPE)
        var logger: RTCLog
        /**
         * Sets the process-wide RxJava error handler, replacing any earlier one; a null message is
         * logged as an empty string.
         */
        RxJavaPlugins.setErrorHandler { e ->
            Log.e(
                TAG, removeSensitiveData(e.message) ?: "", e
            )
        }
        factory.setAnimojiDataSupplier(AnimojiDataSupplierFix())


        factory.setVideoTracksCount(15)
        logger = object : RTCLog {
            // The interceptor gets the raw text first; then a message without a throwable goes to
            // debug and one with a throwable goes to error.
            private fun handler(tag: String, msg: String, e: Throwable?) {
                logInterceptor?.log(tag, msg, e)
                if (e == null) {
                    VkSdkLog.d(
                        tag, removeSensitiveData(msg)
                    )
                } else {
                    VkSdkLog.e(
                        tag, removeSensitiveData(msg) ?: "", e
                    )
                }
            }

            override fun logException(tag: String, msg: String, e: Throwable) {
                handler(tag, msg, e)
            }

            override fun log(tag: String, msg: String) {
                handler(tag, msg, null)
            }

            // Handled exactly like logException, through the error path.
            override fun reportException(tag: String, msg: String, e: Throwable) {
                handler(tag, msg, e)
            }
        }
        factory.setLogger(logger)
        factory.setExceptionConsumer { t, msg ->
            VkSdkLog.e(
                "VksLogger", removeSensitiveData(msg) ?: "", t
            )
        }

        /**
         * An object with no overrides, so every RTCLogConfiguration member keeps its interface
         * default.
         */
        factory.setLogConfiguration(object : RTCLogConfiguration {})
        factory.setBadNetworkIndicatorConfig(
            BadNetworkIndicatorConfig(
                null, null, BadNetworkIndicatorConfig.SignalingConfig(false, false),
                BadNetworkIndicatorConfig.DebugLoggingConfig(true, false)
            )
        )

        factory.setScreenCapturePermissionProvider(internalScreenCaptureProvider)
        factory.setDynamicScreenShareSizeUpdateEnabled(true)
    }

    /**
     * The field updates at once, while apply() writes the preferences asynchronously.
     */
    private fun saveState(state: State) {
        this.state = state
        val editor = prefs.edit()
        editor.putString(STATE_KEY, prefsSerializer.encodeToString(State.serializer(), state)).apply()
    }

    fun setScreenCaptureIntent(intent: Intent?) {
        internalScreenCaptureProvider.intent = intent
    }

    /**
     * Same length as the token, so masked text keeps its layout.
     */
    private fun eraseToken(token: String) = "*".repeat(token.length)

    /**
     * Replaces every case-insensitive match; the empty check matters because replacing an empty
     * string would insert asterisks between every character.
     */
    private fun replaceToken(originalString: String, token: String?): String {
        return if (token.isNullOrEmpty()) {
            originalString
        } else if (originalString.isEmpty()) {
            originalString
        } else originalString.replace(token, eraseToken(token), true)
    }

    /**
     * Masks the value after each case-insensitive occurrence of the name; with an empty name, an
     * empty message or no match, the input is returned unchanged.
     */
    private fun replaceSecretByName(originalString: String, secret: String): String {
        if (secret.isEmpty()) {
            return originalString
        }
        if (originalString.isEmpty()) {
            return originalString
        }
        if (!originalString.contains(secret, true)) {
            return originalString
        }

        // find and replace [secret] value
        val specialChars = charArrayOf('=', '_', '+', '-', '.', ':')
        // The value runs over letters, digits and specialChars, so dotted or dashed tokens are
        // masked whole.
        val strBuilder = StringBuilder(originalString)
        var start = strBuilder.indexOf(secret, 0, true)
        while (start > -1) {
            // Example: in "token":"abc" with the name "token" in quotes (length 7), the search
            // starts at 7, skips the colon and quote to 9, stops at 12 and masks 9 until 12, giving
            // "token":"***".
            var beginSecretValue = start + secret.length
            // If the name ends the string, there is no value to mask.
            if (beginSecretValue < strBuilder.length) {
                // Skips separators such as quotes, colons and spaces up to the first letter or
                // digit.
                while (beginSecretValue < strBuilder.length && !strBuilder[beginSecretValue].isLetterOrDigit()) {
                    beginSecretValue++
                }
                // Starts one past the first value character, so that character is always masked
                // even when the next one is a separator.
                var endSecretValue = beginSecretValue + 1
                while (endSecretValue < strBuilder.length && (strBuilder[endSecretValue].isLetterOrDigit() || specialChars.contains(
                        strBuilder[endSecretValue]
                    ))
                ) {
                    endSecretValue++
                }
                var endSecret = endSecretValue
                endSecret = endSecret.coerceAtMost(strBuilder.length)
                // When skipping ran past the end, beginSecretValue equals the length and nothing
                // is replaced.
                if (beginSecretValue < strBuilder.length && endSecret <= strBuilder.length) {
                    strBuilder.replace(
                        beginSecretValue, endSecret, "*".repeat(endSecret - beginSecretValue)
                    )
                }
            }
            // The mask has the same length as the value, so indices stay valid and the search can
            // go on from start + 1.
            start = strBuilder.indexOf(secret, start + 1, true)
        }
        return strBuilder.toString()
    }

    /**
     * Exact matches of the stored token and session secret go first, then each name-based pass;
     * "token:" and "token :" are separate passes because spacing differs. Example:
     * "\"token\":\"abc\"" is masked by the "\"token\"" pass.
     */
    private fun removeSensitiveData(message: String?): String? {
        return if (SHOW_SENSITIVE_DATA) {
            // without any changes
            message
        } else {
            if (!message.isNullOrEmpty()) {
                // remove token & password from message
                replaceSecretByName(
                    replaceSecretByName(
                        replaceSecretByName(
                            replaceSecretByName(
                                replaceSecretByName(
                                    replaceSecretByName(
                                        replaceToken(replaceToken(message, state.myToken), state.sessionSecret),
                                        "\"token\""
                                    ), "token:"
                                ), "token :"
                            ), "token="
                        ), "credential"
                    ), "session_secret_key"
                )
            } else {
                // without any changes
                message
            }
        }
    }

    fun setServerConfig(host: String?, env: String?, key: String?) {
        // An unchanged host, env and key triple is a no-op, so repeated calls don't reset the
        // factory.
        if (serverAppHost != host || serverAppEnv != env || serverAppKey != key) {
            serverAppHost = host
            serverAppEnv = env
            serverAppKey = key
            Log.w(TAG, "reset ConversationFactory by setServerConfig")
            factory.reset()
        }
    }

    fun updateToken(myToken: String, myId: String) {
        // Saves and resets when the token or id differs or no id is stored yet, so equal values
        // leave the factory alone.
        if (myToken != state.myToken || state.myId == null || myId != state.myId) {
            saveState(
                state.copy(
                    myToken = myToken, myId = myId
                )
            )
            Log.w(TAG, "reset ConversationFactory by updateToken")
            factory.reset()
        }
    }

    fun resetToken() {
        // Runs only while a token is stored; the id is cleared with it, but the session fields are
        // kept.
        if(state.myToken != null) {
            saveState(
                state.copy(
                    myToken = null, myId = null
                )
            )
            Log.w(TAG, "reset ConversationFactory by resetToken")
            factory.reset()
        }
    }

    fun joinByLink(
        joinHash: String,
        myParticipantId: ParticipantId,
        withVideo: Boolean,
        onPrepared: (Conversation) -> Unit,
        onError: (Throwable) -> Unit,
        eventListener: ConversationEventsListener
    ): Conversation {
        // Returns the Conversation built by the factory; onPrepared, onError and the listener go
        // to the builder, and every call gets the same CameraFrameEffect interceptor.
        return factory.joinByLink { builder ->
            builder.setLink(joinHash)
                .setMyId(myParticipantId)
                .setStartWithVideo(withVideo)
                .setOnPrepared(onPrepared)
                .setOnError(onError)
                .setEventListener(eventListener)
                .setFrameInterceptor(CameraFrameEffect.interceptor)
                .build()
        }
    }


    fun eraseAll() {
        // Clears token, id and session fields together, but not myNick, which has its own key;
        // unlike the other setters, it always resets the factory.
        saveState(State())
        Log.w(TAG, "reset ConversationFactory by eraseAll")
        factory.reset()
    }

}
