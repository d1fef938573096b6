package ellevio.mango.vkcalls

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.net.NetworkCapabilities
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.pelmebex.talker.login.LoginAuthorizer
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.videocalls.VideoCallActivity
import com.pelmebex.talker.main.details.videocalls.VideoCallMenuDialog
import ellevio.classes.MediaProjectionService
import ellevio.db.VcardStorageImpl
import ellevio.http.HttpFileDownload
import ellevio.http.createHttpFileDownloader
import ellevio.mango.signInMango
import ellevio.mango.await
import ellevio.messenger.AuthStorage
import ellevio.messenger.VcardStorage
import ellevio.utils.TransitiveBoolean
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.ok.android.externcalls.sdk.Conversation
import ru.ok.android.externcalls.sdk.ConversationFactory
import ru.ok.android.externcalls.sdk.ConversationParticipant
import ru.ok.android.externcalls.sdk.events.ConversationEventsListener
import ru.ok.android.externcalls.sdk.id.ParticipantId
import ru.ok.android.sdk.api.OkApi
import ru.ok.android.sdk.api.session.ApiSessionStore
import ru.ok.android.webrtc.hangup.HangupParameters
import ru.ok.android.webrtc.screenshare.ScreenCapturePermissionProvider
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** Another device in the same conference: a client of the SDK stand-in with its own API session. */
fun otherClient(link: String, id: ParticipantId, listener: ConversationEventsListener): Conversation {
    val okApi = OkApi.Builder()
        .setAppKeyProvider { "other" }
        .setSessionStore(object : ApiSessionStore {
            var info: ApiSessionStore.SessionInfo? = null
            override fun getSessionInfo() = info
            override fun setSessionInfo(info: ApiSessionStore.SessionInfo?) { this.info = info }
        })
        .setTokenInfoProvider { ru.ok.android.sdk.api.token.ApiTokenInfoProvider.Info("other-token", null) }
        .setDeviceIdProvider { "other-device" }
        .build()
    var prepared: Conversation? = null
    val factory = ConversationFactory(okApi, RuntimeEnvironment.getApplication(), "OTHER")
    // that device has its own media projection grant, so it can share its screen
    factory.setScreenCapturePermissionProvider(object : ScreenCapturePermissionProvider {
        override fun getPermissions() = Intent("granted")
    })
    factory.joinByLink {
        it.setLink(link).setMyId(id).setEventListener(listener).setOnPrepared { c -> prepared = c }.build()
    }
    await { prepared != null }
    return prepared!!.also { it.connect() }
}

/**
 * Video calls as the app runs them (VideoCalls from App's registration) on the SDK stand-in, with the
 * VKS link, account and token from the back-end stand-in; a second client of the stand-in joins the room.
 */
@RunWith(RobolectricTestRunner::class)
class VideoCallsImplTest {
    private val app = RuntimeEnvironment.getApplication()


    /** Runs [block] on the main thread as the screens do, idling the looper until it is done. */
    private fun <T> onMain(block: suspend () -> T): T {
        var result: Result<T>? = null
        CoroutineScope(Dispatchers.Main).launch { result = runCatching { block() } }
        await { result != null }
        return result!!.getOrThrow()
    }

    /** The device's default network comes up with internet, as the app's connectivity monitor hears it. */
    private fun connectNetwork() {
        val network = ShadowNetwork.newInstance(1)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach {
            it.onAvailable(network)
            it.onCapabilitiesChanged(network, capabilities)
        }
    }

    private class Presenter : VideoCall.StateListener {
        val changes = mutableListOf<Pair<ParticipantState?, ParticipantState?>>()
        var ended: Throwable? = null
        var endedCalls = 0
        override fun onAllParticipantsChanged() {}
        override fun onMyParticipantChanged() {}
        override fun onParticipantChanged(old: ParticipantState?, new: ParticipantState?) { changes += old to new }
        val invited = mutableListOf<ParticipantId>()
        val recording = mutableListOf<TransitiveBoolean>()
        override fun onInvite(participant: ParticipantState, invitedTime: Long) { invited += participant.id }
        override fun onInviteTimeout(participant: ParticipantState) {}
        override fun onCallConnected() {}
        override fun onCallDisconnected() {}
        override fun onCallEnded(throwable: Throwable?) { ended = throwable; endedCalls++ }
        override fun onRemoveAllParticipants() {}
        override fun onRecordStateChange(prevState: TransitiveBoolean, state: TransitiveBoolean, by: VksAccount?) { recording += state }
    }

    /** The app's join of [options] as a screen runs it: the parameters it is done with, or its error. */
    private fun join(videoCalls: VideoCalls, options: JoinParameters.Options): Result<JoinParameters> {
        val lifecycle = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override val lifecycle: Lifecycle get() = registry
        }
        var result: Result<JoinParameters>? = null
        videoCalls.join(app, lifecycle.lifecycle, options, object : VideoCallProgress {
            override fun onStart(options: JoinParameters.Options) {}
            override fun onUpdateParameters(options: JoinParameters.Options) = options
            override fun onDone(conference: JoinParameters) { result = Result.success(conference) }
            override fun onError(options: JoinParameters.Options, e: Throwable) { result = Result.failure(e) }
        })
        await { result != null }
        return result!!
    }

    /** A request of another device to the back-end stand-in's video conference service. */
    private fun vks(backend: stubserver.BackendServer, path: String): JsonObject =
        (URL(backend.vksBase + path).openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            Json.parseToJsonElement(inputStream.readBytes().decodeToString()).jsonObject["data"]!!.jsonObject
        }

    @Test
    fun callStartsSeesParticipantsComeAndGoMutesAndEnds() {
        val backend = stubserver.BackendServer().seed().start()
        backend.pointApp(app)
        val authStorage = Injekt.get<AuthStorage>()
        try {
            var loggedIn = false
            LoginAuthorizer().login("alice", "alice-pass", { throw it }) { loggedIn = true }
            await { loggedIn }
            val videoCalls = Injekt.get<VideoCalls>()
            connectNetwork()

            // A new link, then the join as CreateLinkDialog runs it: the back-end connects the conference
            // and the call screen is opened with its parameters.
            val url = onMain { videoCalls.createJoinUrl() }
            val accessKey = VideoCalls.accessKeyFromJoinUrl(url)
            assertNotNull(accessKey)
            val joinTo = join(videoCalls, JoinParameters.Options(false, accessKey!!, null, null, true, false, true)).getOrThrow()
            assertEquals(VideoCallActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

            // The screen's join: the SDK needs a VKS token first, which the app fetches from the back-end.
            val call = onMain { videoCalls.joinConference(joinTo) }!!
            assertEquals(call, videoCalls.activeCall)
            // the call's vcards listener, the last one added
            val vcardListeners = (Injekt.get<VcardStorage>() as VcardStorageImpl).notifier.__listeners
            val callListener = vcardListeners.last()
            assertNotNull(call.participants.me())
            val presenter = Presenter()
            call.ui.attach(presenter)

            // Alice records the call and invites Bob, both through the back-end.
            onMain { call.toggleRecord(true) }
            assertEquals(listOf(TransitiveBoolean.TURNING_ON, TransitiveBoolean.ON), presenter.recording)
            assertEquals(TransitiveBoolean.ON, call.isRecording)
            val bobAbonentId = backend.state.accounts.first { it.login == "bob" }.abonentId
            onMain { videoCalls.invite(accessKey, joinTo.callId.sessionId, listOf(bobAbonentId)) }
            val bobId = presenter.invited.single()
            assertEquals(bobAbonentId, VksAccount(bobId.id).abonentId)
            assertEquals(setOf(VksAccount(bobId.id)), videoCalls.getInvited(accessKey).keys)

            // Bob joins from another device and is seen, no longer as invited; Alice mutes him and sees it;
            // he leaves.
            var bobMuted = false
            val bob = otherClient(joinTo.vkJoinLink, bobId, object : ConversationEventsListener {
                override fun onMicrophoneForciblyMuted() { bobMuted = true }
            })
            await { call.participants[bobId]?.hasAudio == true && presenter.changes.any { it.first == null && it.second?.id == bobId } }
            assertTrue(videoCalls.getInvited(accessKey).isEmpty())
            call.mute(bobId)
            assertTrue(bobMuted)
            await { call.participants[bobId]?.hasAudio == false }
            bob.hangup(HangupParameters.Builder().build())
            await { call.participants[bobId] == null && presenter.changes.any { it.first?.id == bobId && it.second == null } }

            // Carol joins and ends the call for everyone: Alice's screen is told the call ended without an
            // error, and no call stays active.
            val carol = otherClient(joinTo.vkJoinLink, ParticipantId("carol", false, 0), object : ConversationEventsListener {})
            await { call.participants[ParticipantId("carol", false, 0)] != null }
            carol.hangup(HangupParameters.Builder().setEndCallForAllThroughExternalApiCalled(true).build())
            await { presenter.endedCalls == 1 }
            assertNull(presenter.ended)
            assertTrue(call.isEnded)
            assertNull(videoCalls.activeCall)
            // the ended call no longer listens to the vcards
            await { callListener !in vcardListeners }
        } finally {
            Injekt.get<VideoCalls>().activeCall?.hangup("test")
            authStorage.deauthorize(false)
            backend.stop()
        }
    }

    @Test
    fun guestJoinsByLinkAndSeesOthersByName() {
        val backend = stubserver.BackendServer().seed().start()
        backend.pointApp(app)
        try {
            val videoCalls = Injekt.get<VideoCalls>()
            connectNetwork()
            fun guest(link: String) = JoinParameters.Options(true, VideoCalls.accessKeyFromJoinUrl(link)!!, null, "Dave", false, false, true)

            // A link of no conference: the back-end's refusal reaches the screen and no call starts.
            val refused = join(videoCalls, guest("https://meet.example/meetings/no-such-key")).exceptionOrNull()
            assertNotNull(refused)
            assertNull(videoCalls.activeCall)

            // Carol, a guest on another device, is in the conference the link leads to.
            val link = vks(backend, "/vks/v1/conference/create")["joinUrl"]!!.jsonPrimitive.content
            val carol = vks(backend, "/vks/v1/conference/guest/connect?accessKey=${VideoCalls.accessKeyFromJoinUrl(link)}&name=Carol")
            val carolId = ParticipantId(carol["participantId"]!!.jsonPrimitive.content, false, 0)
            otherClient(carol["vkJoinLink"]!!.jsonPrimitive.content, carolId, object : ConversationEventsListener {})

            // Dave joins by the link as a guest: the guest connect gives the SDK its token, and the names
            // of those in the call come from the conference's members.
            val joinTo = join(videoCalls, guest(link)).getOrThrow()
            val call = onMain { videoCalls.joinConference(joinTo) }!!
            await { call.participants[carolId]?.name?.toString() == "Carol (guest)" }
            assertEquals("Dave (guest)", call.participants.me()?.name?.toString())
            call.hangup("test")
            assertNull(videoCalls.activeCall)
        } finally {
            Injekt.get<VideoCalls>().activeCall?.hangup("test")
            backend.stop()
        }
    }

    @Test
    fun screenSharingStartsFromTheCallMenuAndStopsFromItsNotification() {
        val backend = stubserver.BackendServer().seed().start()
        backend.pointApp(app)
        try {
            signInMango()
            val videoCalls = Injekt.get<VideoCalls>()
            connectNetwork()
            val accessKey = VideoCalls.accessKeyFromJoinUrl(onMain { videoCalls.createJoinUrl() })!!
            val joinTo = join(videoCalls, JoinParameters.Options(false, accessKey, null, null, true, false, true)).getOrThrow()

            // The call screen, with camera and microphone allowed, joins the conference it is opened with.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
            val screen = Robolectric.buildActivity(VideoCallActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            await { videoCalls.activeCall != null }
            val call = videoCalls.activeCall!!
            var aliceSharingSeenByBob: Boolean? = null
            val bobId = ParticipantId("bob-device", false, 0)
            val bob = otherClient(joinTo.vkJoinLink, bobId, object : ConversationEventsListener {
                override fun onParticipantsChanged(participants: List<ConversationParticipant>) {
                    participants.firstOrNull { it.externalId == call.myParticipantId }
                        ?.let { aliceSharingSeenByBob = it.callParticipant.mediaSettings.isScreenCaptureEnabled }
                }
            })
            await { call.participants[bobId] != null }

            // Bob shares his screen: Alice's call sees it in his state.
            bob.screenCaptureManager.setScreenCaptureEnabled(true, false)
            await { call.participants[bobId]?.hasScreenShare == true }

            // Alice shares hers from the call menu; the system's consent comes back granted, and the
            // projection service the app starts comes up in the foreground.
            screen.findViewById<View>(R.id.menu).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            screen.supportFragmentManager.fragments.filterIsInstance<VideoCallMenuDialog>().single()
                .requireDialog().findViewById<View>(R.id.screen_share).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val consent = shadowOf(screen).nextStartedActivityForResult
            shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, Intent("projection-grant"))
            var started: Intent? = null
            await {
                started = started ?: generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == MediaProjectionService::class.java.name }
                started != null
            }
            val service = Robolectric.buildService(MediaProjectionService::class.java, started).create().startCommand(0, 1)
            await { call.isScreenSharing && aliceSharingSeenByBob == true }

            // The stop button of the service's notification ends the share, and Bob sees it end.
            val stop = shadowOf(service.get()).lastForegroundNotification.actions.single().actionIntent
            service.withIntent(shadowOf(stop).savedIntent).startCommand(0, 2)
            await { !call.isScreenSharing && aliceSharingSeenByBob == false }
            assertTrue(generateSequence { shadowOf(app).nextStoppedService }.any { it.component?.className == MediaProjectionService::class.java.name })
        } finally {
            Injekt.get<VideoCalls>().activeCall?.hangup("test")
            Injekt.get<AuthStorage>().deauthorize(false)
            backend.stop()
        }
    }

    @Test
    fun aRecordsLinkIsAskedForAgainAfterAFailedRequest() {
        var asked = 0
        val api = object : SuvksApi {
            override suspend fun checkAndRecoverState(myId: String) = true
            override suspend fun connectConference(options: JoinParameters.Options): JoinParameters = throw UnsupportedOperationException()
            override fun getConferenceMembers(callId: VksCallId, ids: Set<String>, completion: (Map<String, String>?, Throwable?) -> Unit) {}
            override suspend fun toggleRecording(callId: VksCallId, on: Boolean) {}
            // the first request meets a network error, the next one finds the record still processing
            override suspend fun getRecordLinks(recordId: String): RecordLink =
                if (++asked == 1) throw java.io.IOException("network is down") else RecordLink.Processing
        }
        val records = VideoCallRecordsImpl(api, Injekt.get(), createHttpFileDownloader(Injekt.get(), HttpFileDownload.Config.toCacheStorage("VideoCallRecordsTest")))
        val cancelled = mutableListOf<Throwable?>()
        records.addListener(object : VideoCallRecords.Listener {
            override fun onRecordDownload(recordId: String, progress: Float) {}
            override fun onRecordDownloadCancelled(recordId: String, error: Throwable?) { cancelled += error }
            override fun onRecordProcessing(recordId: String) {}
            override fun onRecordReady(recordId: String, previewLink: String?, cachedFile: String, linkHls: String?) {}
        })
        records.downloadRecord("rec-1", null, "rec-1.mp4")
        await { cancelled.isNotEmpty() }
        assertTrue(cancelled.single() is java.io.IOException)

        // the user starts the download again: the link is asked for anew, not taken as failed
        records.downloadRecord("rec-1", null, "rec-1.mp4")
        await { asked == 2 || cancelled.size == 2 }
        assertEquals(2, asked)
        assertEquals(1, cancelled.size)
    }
}
