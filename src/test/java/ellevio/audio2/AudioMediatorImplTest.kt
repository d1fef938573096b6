package ellevio.audio2

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import ellevio.audio2.CallsHandler.CallInfo
import ellevio.audio2.devices.AudioDevices
import ellevio.mango.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** The audio route the app's AudioMediator picks as calls ring, connect and end and as headsets come, on Robolectric's AudioManager. */
@RunWith(RobolectricTestRunner::class)
class AudioMediatorImplTest {
    private val am get() = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** A device of [type]; the builder gives every device id 0, so each gets its own. */
    private fun device(type: Int, id: Int): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(it, "mPort"), "mHandle"), "mId", id)
    }

    private val earpiece by lazy { device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1) }
    private val speaker by lazy { device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2) }
    private val wired by lazy { device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 3) }
    private val bluetooth by lazy { device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 4) }

    private fun routedTo(device: AudioDeviceInfo) = am.communicationDevice?.id == device.id

    // One test method: the app's Injekt singletons (the mediator among them) outlive a test's application.
    @Test
    fun callRoutesAudioAsDevicesComeAndGo() {
        shadowOf(am).setAvailableCommunicationDevices(listOf(earpiece, speaker))
        val mediator = Injekt.get<AudioMediator>()
        val calls = mediator.callsHandler
        var listed = 0
        val streams = mutableListOf<Int>()
        mediator.addListener(object : AudioMediator.Listener {
            override fun onDeviceListChanged(list: List<AudioDevices.AudioDevice>) { listed = list.size }
            override fun onVolumeControlStreamChanged(stream: Int) { streams += stream }
        })

        calls.addCall(CallInfo("c1", CallInfo.Type.VOICE_INCOMING, AudioUseCase.RINGING))
        await { am.mode == AudioManager.MODE_RINGTONE }
        assertEquals(speaker.id, am.communicationDevice?.id)

        calls.onConnected("c1")
        await { am.mode == AudioManager.MODE_IN_COMMUNICATION }
        assertEquals(earpiece.id, am.communicationDevice?.id)
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION,
            shadowOf(am).lastAudioFocusRequest.audioFocusRequest.audioAttributes.usage)
        assertEquals(AudioManager.STREAM_VOICE_CALL, mediator.volumeControlStream)
        // the screens are told the volume keys' stream as the call rings, then connects
        assertEquals(listOf(AudioManager.STREAM_RING, AudioManager.STREAM_VOICE_CALL), streams)

        // a wired headset plugged in takes the call from the earpiece, a Bluetooth headset from the wired one
        shadowOf(am).addAvailableCommunicationDevice(wired, true)
        await { routedTo(wired) }
        shadowOf(am).addAvailableCommunicationDevice(bluetooth, true)
        await { routedTo(bluetooth) }

        calls.removeCall("c1")
        await { am.mode == AudioManager.MODE_NORMAL }
        assertNull(am.communicationDevice)
        assertNotNull(shadowOf(am).lastAbandonedAudioFocusRequest)

        // with both headsets present a voice call goes to the wired one; once moved to the speaker,
        // another Bluetooth headset that comes doesn't take it over
        calls.addCall(CallInfo("c2", CallInfo.Type.VOICE_OUTGOING, AudioUseCase.CALL))
        await { am.mode == AudioManager.MODE_IN_COMMUNICATION }
        assertEquals(wired.id, am.communicationDevice?.id)
        mediator.devices.activate(mediator.devices.getSpeakerDevice())
        assertEquals(speaker.id, am.communicationDevice?.id)
        shadowOf(am).addAvailableCommunicationDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 5), true)
        await { listed == 5 }
        assertEquals(speaker.id, am.communicationDevice?.id)
        calls.removeCall("c2")
        await { am.mode == AudioManager.MODE_NORMAL }
    }
}
