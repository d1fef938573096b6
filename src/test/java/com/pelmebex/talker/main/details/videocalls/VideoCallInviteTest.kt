package com.pelmebex.talker.main.details.videocalls

import android.os.Looper
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.serverApi
import ellevio.ui.dialogs.ServiceAlertDialog
import java.net.ServerSocket
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.mango.vkcalls.VideoCalls
import ellevio.mango.vkcalls.otherClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import ru.ok.android.externcalls.sdk.events.ConversationEventsListener
import ru.ok.android.externcalls.sdk.id.ParticipantId
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * In a call on a new link, the participants list's invite opens InviteToVideoCallActivity, whose pick of
 * bob is invited at the back-end stand-in; the list shows bob as joining, then, once his device joins,
 * as a participant whose microphone alice mutes from his row.
 */
@RunWith(RobolectricTestRunner::class)
class VideoCallInviteTest {
    @Test
    fun bobIsInvitedFromTheParticipantsListJoinsAndIsMuted() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        val videoCalls = Injekt.get<VideoCalls>()
        try {
            val call = joinNewConference(main)
            val key = videoCalls.activeCall!!.parameters.callId.accessKey
            fun participants() = call.supportFragmentManager.findFragmentByTag(VideoCallParticipantsFragment.TAG)?.takeIf { it.isResumed }?.view
            fun row(name: String) = participants()?.let { textView(it, name) }?.parent as? View

            // the participants list's invite opens the invite screen for this call
            tapCallMenu(call, R.id.show_participants)
            await { participants() != null }
            participants()!!.findViewById<View>(R.id.invite).performClick()
            val request = generateSequence { shadowOf(call).nextStartedActivityForResult }.first { it.intent.component?.className == InviteToVideoCallActivity::class.java.name }
            val invite = Robolectric.buildActivity(InviteToVideoCallActivity::class.java, request.intent).setup().get()
            await { textView(invite.window.decorView, "Bob Ivanov") != null }
            // past the list's guard against double taps
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            generateSequence(textView(invite.window.decorView, "Bob Ivanov") as View) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
            fun item() = invite.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_invite)
            await { item()?.isEnabled == true }
            // an invite that meets a network error keeps the screen open and shows the error
            val vks = serverApi.VK_SUVKS_BASE
            serverApi.VK_SUVKS_BASE = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
            invite.onOptionsItemSelected(item())
            await { shadowOf(invite).peekNextStartedActivity()?.component?.className == ServiceAlertDialog::class.java.name }
            assertFalse(invite.isFinishing)
            serverApi.VK_SUVKS_BASE = vks
            await { item()?.isEnabled == true }
            invite.onOptionsItemSelected(item())
            await { invite.isFinishing && videoCalls.getInvited(key).isNotEmpty() }
            assertEquals(listOf("u#502#"), videoCalls.getInvited(key).keys.map { it.vkId })

            // bob is listed as joining: a progress in place of his microphone
            call.supportFragmentManager.findFragmentByTag(VideoCallParticipantsFragment.TAG)?.let { (it as VideoCallParticipantsFragment).dismissAllowingStateLoss() }
            tapCallMenu(call, R.id.show_participants)
            await { row("Bob Ivanov") != null && row(call.getString(R.string.chat_list_you)) != null }
            assertTrue(row("Bob Ivanov")!!.findViewById<View>(R.id.joinProgress).isShown)
            assertFalse(row("Bob Ivanov")!!.findViewById<View>(R.id.mute).isShown)

            // bob's device joins: his row shows his microphone, and its tap mutes him
            var bobMuted = false
            val bobId = ParticipantId("u#502#", false, 0)
            otherClient(videoCalls.activeCall!!.parameters.vkJoinLink, bobId, object : ConversationEventsListener {
                override fun onMicrophoneForciblyMuted() { bobMuted = true }
            })
            await { row("Bob Ivanov")?.findViewById<View>(R.id.mute)?.isShown == true }
            assertFalse(row("Bob Ivanov")!!.findViewById<View>(R.id.joinProgress).isShown)
            row("Bob Ivanov")!!.findViewById<View>(R.id.mute).performClick()
            await { bobMuted && videoCalls.activeCall!!.participants[bobId]?.hasAudio == false }
        } finally {
            videoCalls.activeCall?.hangup("test")
            standIn.stop()
            backend.stop()
        }
    }
}
