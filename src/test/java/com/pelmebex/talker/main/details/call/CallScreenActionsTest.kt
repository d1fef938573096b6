/*
 * Tests three actions on one connected call in sequence: moving audio to the built-in speaker
 * through AudioManager's communication device, starting recording, and a blind transfer. The
 * device helper builds AudioDeviceInfo objects whose ids are set by reflection, and two of them
 * are installed before the call. The transfer goes from the call screen's dialog through
 * PickContactTransferActivity and PickContactNumberActivity, each built by hand from the intent it
 * was started with. Their results are fed back in reverse order with receiveResult, after which
 * peer must receive REFER.
 */
package com.pelmebex.talker.main.details.call

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.pick.PickContactNumberActivity
import com.pelmebex.talker.pick.PickContactTransferActivity
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.texts
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.CallRecordingStatus
import ellevio.messenger.CallStates
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowDialog
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The connected call's own buttons: the sound button moves the call's audio to the speaker, the
 * record button starts the engine's recording, and a blind transfer to a contact's number picked in
 * PickContactTransferActivity's list (Bob's several numbers through PickContactNumberActivity)
 * reaches the remote party as REFER.
 */
@RunWith(RobolectricTestRunner::class)
class CallScreenActionsTest {
    // a device whose id is its type, as the builder leaves every id 0
    private fun device(type: Int): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
        // Reads the device's private mPort, the port whose handle holds the id.
        val port = AudioDeviceInfo::class.java.getDeclaredField("mPort").apply { isAccessible = true }.get(it)
        // AudioHandle's hidden Int constructor makes a handle numbered with the device type, so
        // earpiece and speaker get distinct ids.
        val handle = Class.forName("android.media.AudioHandle").getDeclaredConstructor(Int::class.java).apply { isAccessible = true }.newInstance(type)
        // Swapping the handle into the port is what changes the id; without it both devices would
        // share id 0 and could not be told apart by id.
        Class.forName("android.media.AudioPort").getDeclaredField("mHandle").apply { isAccessible = true }.set(port, handle)
    }

    @Test
    fun speakerRecordingBlindTransfer() {
        val (standIn, main) = openMainScreen(stubserver.BackendServer().seed().start())
        val peer = SipPeer()
        val am = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        // the phone's earpiece and speaker
        shadowOf(am).setAvailableCommunicationDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            .map { device(it) })
        try {
            peer.start()
            val calls: ActiveCallStorage = Injekt.get()
            val (callId, screen) = peer.call(main, "200")
            await { screen.findViewById<View>(R.id.callEndButton) != null }
            peer.send("ANSWER $callId")
            await { calls.current?.status?.state == CallStates.CONNECTED }

            screen.findViewById<View>(R.id.soundButton).performClick()
            // The sound button passes only when the chosen communication device has the speaker's
            // type.
            await { am.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }

            screen.findViewById<View>(R.id.callRecordButton).performClick()
            await { peer.pump(); calls.current?.recordingState == CallRecordingStatus.RECORDING }

            screen.findViewById<View>(R.id.transferButton).performClick()
            await { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // Taps the dialog's first item, position 0, which this test expects to be the blind
            // transfer.
            dialog.listView.performItemClick(dialog.listView, 0, 0)
            await { peer.pump(); peer.activities.any { it.component?.className == PickContactTransferActivity::class.java.name } }
            val pick = peer.activities.last { it.component?.className == PickContactTransferActivity::class.java.name }
            // The picker's intent must carry the call id under arg1.
            assertEquals(callId, pick.getStringExtra("arg1"))
            // Robolectric records started activities without running them, so the picker is built
            // from the recorded intent.
            val picker = Robolectric.buildActivity(PickContactTransferActivity::class.java, pick).setup().get()
            // the picker's contact list: the coworkers' section opened, Bob (several numbers) opens the number picker
            val list = picker.findViewById<RecyclerView>(R.id.contactList)
            // Only attached children are searched, and a row matches when any of its texts begins
            // with text, so rows scrolled off are never found.
            fun row(list: RecyclerView, text: String) = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).any { t -> t.startsWith(text) } }
            await { row(list, picker.getString(R.string.contact_list_staff_header)) != null }
            row(list, picker.getString(R.string.contact_list_staff_header))!!.performClick()
            await { row(list, "Bob") != null }
            row(list, "Bob")!!.performClick()
            // Drains for-result requests until the one for PickContactNumberActivity; the sequence
            // ends at the first null, and first throws if no match came before it.
            val request = generateSequence { shadowOf(picker).nextStartedActivityForResult }.first { it.intent.component?.className == PickContactNumberActivity::class.java.name }
            val numbers = Robolectric.buildActivity(PickContactNumberActivity::class.java, request.intent).setup().get()
            val numberList = numbers.findViewById<RecyclerView>(R.id.list)
            await { row(numberList, "+7 999 000-00-02") != null }
            // The click goes to the row's rootView child, not to the row itself.
            row(numberList, "+7 999 000-00-02")!!.findViewById<View>(R.id.rootView).performClick()
            // the tapped number comes back to the picker, and the picker's result to the call screen
            shadowOf(picker).receiveResult(request.intent, shadowOf(numbers).resultCode, shadowOf(numbers).resultIntent)
            shadowOf(screen).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
            peer.pump()
            // Only the digits of +7 999 000-00-02 remain, 79990000002, as the REFER's SIP user,
            // followed by the call id.
            assertEquals("REFER sip:79990000002@sip.local.test $callId", peer.receive())
        } finally {
            peer.stop()
            standIn.stop()
        }
    }
}
