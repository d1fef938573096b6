// Stand-in for the video-call SDK (not served by any registry): creates conversations. Joining needs an
// API session (opened from the app's token); the answer comes on the main thread, as from a server.
package ru.ok.android.externcalls.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import ru.ok.android.api.core.ApiInvocationException
import ru.ok.android.externcalls.sdk.events.ConversationEventsListener
import ru.ok.android.externcalls.sdk.id.ParticipantId
import ru.ok.android.sdk.api.OkApi
import ru.ok.android.webrtc.CapturedFrameInterceptor
import ru.ok.android.webrtc.RTCLog
import ru.ok.android.webrtc.RTCLogConfiguration
import ru.ok.android.webrtc.animoji.render.api.AnimojiDataSupplierInterface
import ru.ok.android.webrtc.connection.BadNetworkIndicatorConfig
import ru.ok.android.webrtc.screenshare.ScreenCapturePermissionProvider

class ConversationFactory(private val okApi: OkApi, private val context: Context, val clientType: String) {
    companion object {
        private const val TAG = "ConversationFactory"
        var appContext: Context? = null
            private set

        @JvmStatic
        fun init(context: Context) {
            appContext = context.applicationContext
        }
    }

    private val handler = Handler(Looper.getMainLooper())

    private var animojiDataSupplier: AnimojiDataSupplierInterface? = null
    private var videoTracksCount = 0
    private var logger: RTCLog? = null
    private var exceptionConsumer: ((Throwable, String) -> Unit)? = null
    private var logConfiguration: RTCLogConfiguration? = null
    private var badNetworkIndicatorConfig: BadNetworkIndicatorConfig? = null
    private var screenCapturePermissionProvider: ScreenCapturePermissionProvider? = null
    private var dynamicScreenShareSizeUpdateEnabled = false

    /**
     * Of these settings, this factory reads only the logger, the exception consumer and the screen
     * capture provider. The animoji supplier, track count, log configuration, bad network config
     * and dynamic size flag are stored and never used, so they change nothing here, whereas the
     * SDK applies them to the calls it creates.
     */
    fun setAnimojiDataSupplier(supplier: AnimojiDataSupplierInterface) { animojiDataSupplier = supplier }
    fun setVideoTracksCount(count: Int) { videoTracksCount = count }
    fun setLogger(logger: RTCLog) { this.logger = logger }
    fun setExceptionConsumer(consumer: (Throwable, String) -> Unit) { exceptionConsumer = consumer }
    fun setLogConfiguration(configuration: RTCLogConfiguration) { logConfiguration = configuration }
    fun setBadNetworkIndicatorConfig(config: BadNetworkIndicatorConfig) { badNetworkIndicatorConfig = config }
    fun setScreenCapturePermissionProvider(provider: ScreenCapturePermissionProvider) { screenCapturePermissionProvider = provider }
    fun setDynamicScreenShareSizeUpdateEnabled(enabled: Boolean) { dynamicScreenShareSizeUpdateEnabled = enabled }

    /** Drops the API session, so the next join opens one with the current token. */
    fun reset() {
        okApi.resetSession()
    }

    fun joinByLink(build: (JoinByLinkParams.Builder) -> JoinByLinkParams): Conversation {
        val params = build(JoinByLinkParams.Builder())
        val conversation = Conversation(params.link, params.myId, params.startWithVideo, params.eventListener, params.frameInterceptor, screenCapturePermissionProvider)
        logger?.log(TAG, "joinByLink ${params.link} as ${params.myId}")
        val error = try {
            okApi.session()
            null
        } catch (e: ApiInvocationException) {
            exceptionConsumer?.invoke(e, "joinByLink failed")
            e
        }
        handler.post {
            if (error == null) params.onPrepared(conversation) else params.onError(error)
        }
        return conversation
    }
}

class JoinByLinkParams(
    val link: String,
    val myId: ParticipantId,
    val startWithVideo: Boolean,
    val onPrepared: (Conversation) -> Unit,
    val onError: (Throwable) -> Unit,
    val eventListener: ConversationEventsListener,
    val frameInterceptor: CapturedFrameInterceptor?,
) {
    class Builder {
        private var link: String? = null
        private var myId: ParticipantId? = null
        private var startWithVideo = false
        private var onPrepared: (Conversation) -> Unit = {}
        private var onError: (Throwable) -> Unit = {}
        private var eventListener: ConversationEventsListener = object : ConversationEventsListener {}
        private var frameInterceptor: CapturedFrameInterceptor? = null

        fun setLink(link: String) = apply { this.link = link }
        fun setMyId(myId: ParticipantId) = apply { this.myId = myId }
        fun setStartWithVideo(startWithVideo: Boolean) = apply { this.startWithVideo = startWithVideo }
        fun setOnPrepared(onPrepared: (Conversation) -> Unit) = apply { this.onPrepared = onPrepared }
        fun setOnError(onError: (Throwable) -> Unit) = apply { this.onError = onError }
        fun setEventListener(listener: ConversationEventsListener) = apply { eventListener = listener }
        fun setFrameInterceptor(interceptor: CapturedFrameInterceptor) = apply { frameInterceptor = interceptor }
        fun build() = JoinByLinkParams(
            requireNotNull(link) { "link" }, requireNotNull(myId) { "myId" }, startWithVideo,
            onPrepared, onError, eventListener, frameInterceptor
        )
    }
}
