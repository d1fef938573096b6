/*
 * Runs a whole video call against a seeded back-end stub and checks that a "like" on the feedback
 * screen reaches the stub's Sentry endpoint. The steps run in this order: sign in, wait until
 * monitoring points at the stub, open the main screen, report a network as online, make a link and
 * its monitoring draft, join, then hang up. The feedback activity is then built from the intent
 * the main screen started. The test polls the stub for a transaction tagged with the call's access
 * key and a positive rate. The finally block hangs up, signs out and stops the stub whatever the
 * outcome.
 */
package com.pelmebex.talker.main.details.videocalls

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.pelmebex.talker.R
import com.pelmebex.talker.main.MainActivity
import ellevio.mango.await
import ellevio.mango.signInMango
import ellevio.mango.signInMessenger
import ellevio.mango.vkcalls.JoinParameters
import ellevio.mango.vkcalls.VideoCallProgress
import ellevio.mango.vkcalls.VideoCalls
import ellevio.messenger.AuthStorage
import ellevio.sentry.SentryHub
import ellevio.sentry.actions.SentryVkVideoCall
import ellevio.singletons.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * After a video call the main screen asks for feedback; the rating goes with the call's monitoring
 * record (Sentry, configured by the back-end) to the back-end stand-in's Sentry endpoint.
 */
@RunWith(RobolectricTestRunner::class)
class VideoCallFeedbackTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs a suspending block on the main dispatcher and polls until it finishes. The block's
     * outcome is wrapped in a Result, so a null return still ends the wait, and an exception is
     * rethrown on the test thread by getOrThrow.
     */
    private fun <T> onMain(block: suspend () -> T): T {
        var result: Result<T>? = null
        CoroutineScope(Dispatchers.Main).launch { result = runCatching { block() } }
        await { result != null }
        return result!!.getOrThrow()
    }

    @Test
    fun likeAfterTheCallIsSentWithTheCallsRecord() {
        // A freshly seeded stub, started before the app is pointed at it.
        val backend = stubserver.BackendServer().seed().start()
        backend.pointApp(app)
        try {
            signInMango()
            signInMessenger(backend)
            // Monitoring takes the back-end's config, which points it at the back-end.
            await { SentryHub.sentryConfig.dsn.contains(":${backend.port}/") }
            // The main screen is created before the call so that it is alive to start the feedback
            // screen after the hang-up.
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Builds a network that reports internet and not-suspended capabilities, and hands it
            // to every registered connectivity callback, so code waiting for connectivity sees the
            // device as online.
            val network = ShadowNetwork.newInstance(1)
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach {
                it.onAvailable(network); it.onCapabilitiesChanged(network, capabilities)
            }

            // A call on a new link, recorded as the link dialog records it, joined and hung up.
            val videoCalls = Injekt.get<VideoCalls>()
            // The link is made on the main thread. The !! fails the test if no access key can be
            // parsed from it.
            val accessKey = VideoCalls.accessKeyFromJoinUrl(onMain { videoCalls.createJoinUrl() })!!
            // Opens the monitoring record under this access key. The rating is later expected on a
            // transaction carrying the same key.
            SentryVkVideoCall.getOrNewDraft(accessKey, null, Clock.utc())
            // A bare lifecycle owner with a fresh registry, used only to satisfy join's signature.
            val lifecycle = object : LifecycleOwner {
                override val lifecycle: Lifecycle = LifecycleRegistry(this)
            }
            // Set by whichever of onDone or onError fires, so the wait below ends either way.
            var joinTo: Result<JoinParameters>? = null
            videoCalls.join(app, lifecycle.lifecycle, JoinParameters.Options(false, accessKey, null, null, true, false, true), object : VideoCallProgress {
                override fun onStart(options: JoinParameters.Options) {}
                // Returns the options unchanged, so the join runs with exactly what was passed.
                override fun onUpdateParameters(options: JoinParameters.Options) = options
                override fun onDone(conference: JoinParameters) { joinTo = Result.success(conference) }
                override fun onError(options: JoinParameters.Options, e: Throwable) { joinTo = Result.failure(e) }
            })
            await { joinTo != null }
            // getOrThrow surfaces a failed join here. The conference is joined on the main thread
            // and hung up at once, and that end of the call is what leads the main screen to ask
            // for feedback.
            onMain { videoCalls.joinConference(joinTo!!.getOrThrow()) }!!.hangup("test")

            // The main screen asks; the user likes the call and the screen closes.
            var ask: android.content.Intent? = null
            await {
                // nextStartedActivity consumes intents from the queue, so a found intent is kept
                // across polls through the elvis instead of being looked up again.
                ask = ask ?: generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == VideoCallFeedback::class.java.name }
                ask != null
            }
            // Built from the intent the main screen started, so it gets the same extras.
            val feedback = Robolectric.buildActivity(VideoCallFeedback::class.java, ask).setup().get()
            feedback.findViewById<View>(R.id.btnLike).performClick()
            assertTrue(feedback.isFinishing)
            // Polls the stub's received Sentry items for a transaction whose tags carry both this
            // call's access key and the rate "positive".
            await {
                backend.sentryItems.any { (type, item) ->
                    val tags = item["tags"]?.jsonObject
                    type == "transaction" && tags?.get("accessKey")?.jsonPrimitive?.content == accessKey &&
                        tags["rate"]?.jsonPrimitive?.content == "positive"
                }
            }
        } finally {
            // Cleans up even after a failure: it ends any call still held by the injected
            // VideoCalls and signs out, so these singletons do not carry state into other tests.
            Injekt.get<VideoCalls>().activeCall?.hangup("test")
            Injekt.get<AuthStorage>().deauthorize(false)
            backend.stop()
        }
    }
}
