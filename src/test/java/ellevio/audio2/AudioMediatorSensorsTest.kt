package ellevio.audio2

import android.Manifest
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.PowerManager
import android.telephony.TelephonyManager
import com.pelmebex.sip.ICall
import com.pelmebex.talker.CallService
import ellevio.mango.await
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.Call
import ellevio.messenger.CallContact
import ellevio.messenger.CallRecordingStatus
import ellevio.messenger.CallStates
import ellevio.messenger.CallStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The app's AudioMediator with the phone's sensors: the proximity wake lock that turns the screen off
 * while a call plays on the earpiece, and a GSM call of the phone's own holding or ending the SIP calls.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON) // the app starts in the test, after the phone-state permission is granted
class AudioMediatorSensorsTest {
    private fun device(type: Int, id: Int): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(it, "mPort"), "mHandle"), "mId", id)
    }

    private fun sipCall(id: String, direction: ICall.Direction, state: CallStates) = Call(
        id, null, null, null, direction, CallStatus(state, null), "", 0L, 0L,
        CallContact("", "100", null, "100"), CallContact("", "200", null, "200"),
        false, false, false, CallRecordingStatus.UNKNOWN, false, null, null
    )

    @Test
    fun earpieceCallLocksScreenAndPhoneCallHoldsSipCalls() {
        // the mediator listens to the phone's call state only when App.onCreate finds READ_PHONE_STATE granted
        ReflectionHelpers.callInstanceMethod<Any>(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "grantPermissions",
            ClassParameter.from(Array<String>::class.java, arrayOf(Manifest.permission.READ_PHONE_STATE)))
        val app = RuntimeEnvironment.getApplication()
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1)
        val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2)
        shadowOf(am).setAvailableCommunicationDevices(listOf(earpiece, speaker))
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        val mediator = Injekt.get<AudioMediator>()
        val calls = Injekt.get<ActiveCallStorage>()
        val phoneStates = mutableListOf<AudioUseCase>()
        mediator.addListener(object : AudioMediator.Listener {
            override fun onPhoneCallStateChanged(state: AudioUseCase) { phoneStates += state }
        })

        // a SIP call on the earpiece holds the proximity lock; moved to the speaker, it lets it go
        calls.add(sipCall("c1", ICall.Direction.INBOUND, CallStates.CONNECTED), null)
        await { am.communicationDevice?.id == earpiece.id }
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        assertEquals("audio.ScreenLockSensor", shadowOf(lock).tag)
        mediator.devices.activate(mediator.devices.getSpeakerDevice())
        shadowOf(am).callOnCommunicationDeviceChangedListeners(am.communicationDevice) // as the system reports a route
        await { !lock.isHeld }
        mediator.devices.activate(mediator.devices.getNotSpeakerDevice()!!)
        shadowOf(am).callOnCommunicationDeviceChangedListeners(am.communicationDevice)
        await { ShadowPowerManager.getLatestWakeLock() != lock }
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        // a GSM call ringing leaves the SIP calls alone; answered, it holds the connected one and
        // drops the outgoing one still ringing, while an incoming ringing one stays
        calls.add(sipCall("c2", ICall.Direction.OUTBOUND, CallStates.RINGING), null)
        calls.add(sipCall("c3", ICall.Direction.INBOUND, CallStates.RINGING), null)
        shadowOf(app).clearStartedServices()
        val tm = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING)
        assertNull(shadowOf(app).nextStartedService)
        tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        val commands = generateSequence { shadowOf(app).nextStartedService }
            .map { it.action to it.getStringExtra(CallService.EXTRA_CALL_ID) }.toSet()
        assertEquals(setOf("CallService.HOLD_CALL" to "c1", "CallService.DROP_CALL" to "c2"), commands)
        assertTrue(mediator.inVoiceCommunication)
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertEquals(listOf(AudioUseCase.RINGING, AudioUseCase.CALL, AudioUseCase.DEFAULT), phoneStates)

        for (id in listOf("c1", "c2", "c3")) calls.remove(id, true)
        await { am.mode == AudioManager.MODE_NORMAL }
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
