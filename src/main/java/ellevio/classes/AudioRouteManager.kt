/*
 * Switches call audio between the earpiece, speaker, wired headset and Bluetooth SCO for a
 * reference-counted call session. On the first activation it records the current route in
 * savedRoute, probes the attached hardware into connectedHardware, registers a broadcast receiver
 * for headset plug, phone-state, SCO and Bluetooth headset events, and posts the initial route
 * choice to uiHandler. The receiver, setSpeakerOn and activate all change routes through setRoute,
 * which records needRoute and lastAudioRoute, notifies the listener and sets speakerphone and SCO
 * on the AudioManager. On the last release, deactivate unregisters the receiver and posts a
 * restore of savedRoute. Most route work is posted to uiHandler, so it runs after the triggering
 * call returns.
 */
package ellevio.classes

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.telephony.TelephonyManager

import com.pelmebex.sip.IAudioRouteManager
import com.pelmebex.sip.IAudioRouteManager.Route
import com.pelmebex.talker.CallService

import ellevio.messenger.ActiveCallStorage
import ellevio.singletons.Log
import ellevio.utils.currentStackTrace
import ellevio.utils.uiHandler

import uy.kohesive.injekt.injekt
import uy.kohesive.injekt.api.get

class AudioRouteManager(
	private val context: Context,
	private val listener: Listener
) : IAudioRouteManager
{
	private val TAG = "AudioRouteManager"
	// Counts activate calls not yet matched by deactivate. Setup runs only on the 0 to 1 step and
	// teardown only on the 1 to 0 step, so nested activations share one receiver registration.
	private var refCount = 0

	private fun isActive() = refCount > 0

	// Availability of each route. It is filled by updateAvailableHardware and patched by receiver
	// events, and it is empty between sessions, so every has* getter reads false then.
	private val connectedHardware = mutableMapOf<Route, Boolean>()
	// The route last applied through setRoute, or the one activate assumes at start. setSpeakerOn
	// compares against it to decide whether to switch.
	private var needRoute = Route.EARPIECE
	// The route found active when the session started; deactivate restores it.
	private var savedRoute = Route.EARPIECE
	private val supportsSco: Boolean

	companion object
	{
		private const val ACTION_HEADSET_PLUG = "android.intent.action.HEADSET_PLUG"

		private const val AUTO_CONNECT_HEADSETS = true

		// Delay in milliseconds before Bluetooth state is re-read after an SCO audio state event.
		private const val SCO_CONNECTION_DELAY = 500L

		// Delay in milliseconds before Bluetooth state is re-read after the headset profile
		// reports a connection.
		private const val DEVICE_CONNECTION_DELAY = 5000L

		// Shared by all instances. It mirrors needRoute on each setRoute and on first activation,
		// and other code can read it but not set it.
		var lastAudioRoute: Route = Route.EARPIECE
			private set
	}

	init
	{
		// Read once at construction. When false, activate registers no Bluetooth actions and
		// updateBluetoothHeadsetStatus does nothing.
		supportsSco = am()?.isBluetoothScoAvailableOffCall ?: false
	}

	// Looks up AudioManager on each call. On null it logs with a stack trace, and callers then
	// skip their work or fall back to EARPIECE.
	private fun am(): AudioManager?
	{
		val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
		if (audioManager == null)
		{
			Log.wtf("check", "AudioManager is null\n$currentStackTrace")
		}
		return audioManager
	}

	// Infers the current route by priority: SCO on beats speakerphone, which beats a wired device,
	// and anything else is the earpiece. For example, SCO and speakerphone both on yields
	// BLUETOOTH.
	private fun getActiveRoute(): Route
	{
		val audioManager = am() ?: return Route.EARPIECE
		return when
		{
			audioManager.isBluetoothScoOn -> Route.BLUETOOTH
			audioManager.isSpeakerphoneOn -> Route.SPEAKER
			else ->
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				{
					if (audioManager.isWiredHeadsetOn) return Route.WIRED_HEADSET
				}
				else
				{
					// Any attached wired, headphone or USB headset output counts here, whether or
					// not audio is currently going to it.
					val audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
					for (deviceInfo in audioDevices)
					{
						if (deviceInfo.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || deviceInfo.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || deviceInfo.type == AudioDeviceInfo.TYPE_USB_HEADSET)
						{
							return Route.WIRED_HEADSET
						}
					}
				}
				return Route.EARPIECE
			}
		}
	}

	// The listener hears only real changes from needRoute, but the AudioManager is set on every
	// call, so repeating a route re-applies its speaker and SCO state. For BLUETOOTH the
	// speakerphone is turned off before SCO starts; for the other routes SCO is stopped before the
	// speakerphone is set.
	private fun setRoute(route: Route)
	{
		val audioManager = am() ?: return
		val oldRoute = needRoute
		if (route != oldRoute)
		{
			listener.onChangeRoute(oldRoute, route)
		}
		needRoute = route
		lastAudioRoute = route
		Log.d(TAG, "#setRoute $route")
		when (route)
		{
			Route.EARPIECE, Route.WIRED_HEADSET ->
			{
				setScoConnected(false)
				audioManager.isSpeakerphoneOn = false
			}
			Route.SPEAKER ->
			{
				setScoConnected(false)
				audioManager.isSpeakerphoneOn = true
			}
			Route.BLUETOOTH ->
			{
				audioManager.isSpeakerphoneOn = false
				setScoConnected(true)
			}
			else ->
			{

			}
		}
	}

	// Rebuilds the map from scratch: all four routes start false and present ones are then marked
	// true. If AudioManager is null, the map stays empty.
	private fun updateAvailableHardware()
	{
		connectedHardware.clear()

		val audioManager = am() ?: return

		connectedHardware[Route.EARPIECE] = false
		connectedHardware[Route.SPEAKER] = false
		connectedHardware[Route.WIRED_HEADSET] = false
		connectedHardware[Route.BLUETOOTH] = false

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			connectedHardware[Route.WIRED_HEADSET] = audioManager.isWiredHeadsetOn
			// getDevices is missing below M, so the headset profile state marks Bluetooth as present.
			connectedHardware[Route.BLUETOOTH] = supportsSco && ((context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
				?.let { it.isEnabled && it.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED } ?: false)

			// Hidden AudioManager API, looked up by reflection on older platforms
			try
			{
				// getDevicesForStream returns a bitmask of the voice stream's output devices, and
				// a built-in route counts as present when its device bit is set. For example, a
				// mask holding only the earpiece bit gives EARPIECE true and SPEAKER false.
				val getDevicesForStream = AudioManager::class.java.getMethod("getDevicesForStream", Int::class.javaPrimitiveType)
				val DEVICE_OUT_SPEAKER = AudioManager::class.java.getField("DEVICE_OUT_SPEAKER")
				val DEVICE_OUT_EARPIECE = AudioManager::class.java.getField("DEVICE_OUT_EARPIECE")

				val preferedDeviceForStream = getDevicesForStream.invoke(audioManager, AudioManager.STREAM_VOICE_CALL) as Int
				val DEVICE_OUT_SPEAKER_VAL = DEVICE_OUT_SPEAKER.getInt(null)
				val DEVICE_OUT_EARPIECE_VAL = DEVICE_OUT_EARPIECE.getInt(null)
				connectedHardware[Route.EARPIECE] = preferedDeviceForStream and DEVICE_OUT_EARPIECE_VAL == DEVICE_OUT_EARPIECE_VAL
				connectedHardware[Route.SPEAKER] = preferedDeviceForStream and DEVICE_OUT_SPEAKER_VAL == DEVICE_OUT_SPEAKER_VAL
			}
			catch (e: Throwable)
			{
				// If the reflective lookup throws, both built-in routes are taken as present.
				connectedHardware[Route.EARPIECE] = true
				connectedHardware[Route.SPEAKER] = true
			}
		}
		else
		{
			// Inputs and outputs are both scanned, so a device listed only as an input still marks
			// its route.
			val audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS or AudioManager.GET_DEVICES_OUTPUTS)
			for (deviceInfo in audioDevices)
			{
				when (deviceInfo.type)
				{
					AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> connectedHardware[Route.EARPIECE] = true
					AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> connectedHardware[Route.SPEAKER] = true
					AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET -> connectedHardware[Route.WIRED_HEADSET] = true
					AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> connectedHardware[Route.BLUETOOTH] = true
				}
			}
		}
	}

	private val hasEarpiece get() = connectedHardware[Route.EARPIECE] ?: false

	private val hasSpeaker get() = connectedHardware[Route.SPEAKER] ?: false

	private val hasWiredHeadset get() = connectedHardware[Route.WIRED_HEADSET] ?: false

	private val hasBluetoothHeadset get() = connectedHardware[Route.BLUETOOTH] ?: false

	// Logs each event even outside a session, but returns before touching routes or hardware state
	// unless a session is active.
	private val broadcastReceiver = object : BroadcastReceiver()
	{
		override fun onReceive(context: Context, intent: Intent)
		{
			val action = intent.action ?: return
			when (action)
			{
				ACTION_HEADSET_PLUG ->
				{
					// Only state 1 counts as plugged; any other value, including a missing extra,
					// counts as unplugged.
					val state = intent.getIntExtra("state", 0)
					val connected = state == 1
					val name = intent.getStringExtra("name")
					Log.i(TAG, "#broadcastReceiver ${intent.action} '$name'${if (connected) " was connected" else " was disconnected"}")
					if (!isActive()) return
					// Unplugging only clears the flag here; the route itself is left unchanged.
					connectedHardware[Route.WIRED_HEADSET] = connected
					if (connected)
					{
						if (AUTO_CONNECT_HEADSETS)
						{
							uiHandler.post {
								setRoute(Route.WIRED_HEADSET)
							}
						}
					}
				}

				TelephonyManager.ACTION_PHONE_STATE_CHANGED ->
				{
					if (!isActive()) return
					val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
					// When the phone state goes off-hook, the current call is held, but only if it
					// is connected and not already on hold.
					if (state == TelephonyManager.EXTRA_STATE_OFFHOOK)
					{
						val activeCall = injekt.get<ActiveCallStorage>().current
						if (activeCall != null && activeCall.isConnected() && !activeCall.isHold())
						{
							Log.d(TAG, "#broadcastReceiver ACTION_PHONE_STATE_CHANGED EXTRA_STATE_OFFHOOK => hold active call")
							CallService.hold(activeCall.callId)
						}
					}
				}

				AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED ->
				{
					val state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
					Log.i(TAG, "#broadcastReceiver AudioManager.SCO_AUDIO_STATE: ${getToAudioManagerState(state)}")
					if (!isActive()) return
					when (state)
					{
						AudioManager.SCO_AUDIO_STATE_CONNECTED ->
						{
							// Both SCO transitions wait SCO_CONNECTION_DELAY and then re-read the
							// headset profile, which decides the route.
							uiHandler.postDelayed({ updateBluetoothHeadsetStatus(true) }, SCO_CONNECTION_DELAY)
						}
						AudioManager.SCO_AUDIO_STATE_DISCONNECTED ->
						{
							uiHandler.postDelayed({ updateBluetoothHeadsetStatus(false) }, SCO_CONNECTION_DELAY)
						}
					}
				}

				BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED ->
				{
					val bluetoothState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0)
					val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
					Log.i(TAG, "#broadcastReceiver '${device?.name}' BluetoothHeadset.STATE: ${getToBluetoothHeadsetState(bluetoothState)}")
					if (!isActive()) return
					when (bluetoothState)
					{
						// Only STATE_CONNECTED acts here; a Bluetooth disconnect is picked up
						// through the SCO disconnected event.
						BluetoothProfile.STATE_CONNECTED ->
						{
							uiHandler.postDelayed({ updateBluetoothHeadsetStatus(true) }, DEVICE_CONNECTION_DELAY)
						}
					}
				}
			}
		}
	}

	// The route to return to when the speaker is turned off. It is captured when
	// setSpeakerOn(true) leaves a non-speaker route.
	private var backRoute = Route.EARPIECE

	// Work is posted to uiHandler, so it runs in order with other posted route changes. Turning
	// the speaker on from EARPIECE saves EARPIECE and routes to SPEAKER; turning it off returns to
	// backRoute. If needRoute is already SPEAKER but the speakerphone is off, or AudioManager is
	// null, the speaker is re-applied without changing backRoute. Turning it off while not on the
	// speaker does nothing.
	override fun setSpeakerOn(on: Boolean)
	{
		uiHandler.post {
			if (on)
			{
				if (needRoute != Route.SPEAKER)
				{
					backRoute = needRoute
					Log.d(TAG, "#setSpeakerOn backRoute=$backRoute")
					setRoute(Route.SPEAKER)
				}
				else
				{
					val audioManager = am()
					if (audioManager == null || !audioManager.isSpeakerphoneOn)
					{
						setRoute(Route.SPEAKER)
					}
				}
			}
			else
			{
				if (needRoute == Route.SPEAKER)
				{
					Log.d(TAG, "#setSpeakerOn back to $backRoute")
					setRoute(backRoute)
				}
			}
		}
	}

	// Holds what setScoConnected last requested, not the real SCO state, and suppresses repeated
	// start or stop calls.
	private var scoConnected = false

	// Stops SCO regardless of the flag and clears it, so the next setScoConnected(true) starts SCO
	// again.
	private fun resetSco()
	{
		scoConnected = false
		val audioManager = am()
		if (audioManager != null)
		{
			Log.d(TAG, "#resetSco $scoConnected, hasBluetoothHeadset: $hasBluetoothHeadset, isBluetoothScoOn: ${audioManager.isBluetoothScoOn}, isBluetoothA2dpOn: ${audioManager.isBluetoothA2dpOn}")
			if (audioManager.isBluetoothScoOn)
			{
				audioManager.isBluetoothScoOn = false
			}
			audioManager.stopBluetoothSco()
		}
	}

	// Acts only when the requested state differs from scoConnected. The flag is updated before the
	// AudioManager calls, so it keeps the requested value even if those calls throw.
	private fun setScoConnected(connected: Boolean)
	{
		val audioManager = am() ?: return
		Log.d(TAG, "#setScoConnected $scoConnected > $connected, hasBluetoothHeadset: $hasBluetoothHeadset, isBluetoothScoOn: ${audioManager.isBluetoothScoOn}, isBluetoothA2dpOn: ${audioManager.isBluetoothA2dpOn}")
		if (scoConnected != connected)
		{
			scoConnected = connected
			try
			{
				if (connected)
				{
					Log.d(TAG, "#setScoConnected going to startBluetoothSco")
					audioManager.isBluetoothScoOn = true
					audioManager.startBluetoothSco()
				}
				else
				{
					Log.d(TAG, "#setScoConnected going to stopBluetoothSco")
					if (audioManager.isBluetoothScoOn)
					{
						audioManager.isBluetoothScoOn = false
					}
					audioManager.stopBluetoothSco()
				}
			}
			catch (e: Throwable)
			{
				Log.e(TAG, "#setScoConnected failed. ${e.message}")
			}
		}
	}

	// Re-reads whether the adapter is enabled and the headset profile is connected, and stores the
	// result in the map. A connect event with a headset present routes to BLUETOOTH. A disconnect
	// event with no headset stops SCO and routes to the earpiece. The mixed cases leave the route
	// as it is.
	private fun updateBluetoothHeadsetStatus(connectedEvent: Boolean)
	{
		if (isActive() && supportsSco)
		{
			val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
			val bluetoothAdapter = bluetoothManager.adapter
			val isBluetoothAvailable = bluetoothAdapter?.let { it.isEnabled && it.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED } ?: false
			connectedHardware[Route.BLUETOOTH] = isBluetoothAvailable
			Log.d(TAG, "#updateBluetoothHeadsetStatus connectedEvent: $connectedEvent hasBluetoothHeadset: $hasBluetoothHeadset")
			if (connectedEvent && hasBluetoothHeadset)
			{
				if (AUTO_CONNECT_HEADSETS)
				{
					setRoute(Route.BLUETOOTH)
				}
			}
			else
			{
				if (!connectedEvent && !hasBluetoothHeadset)
				{
					resetSco()
					setRoute(Route.EARPIECE)
				}
			}
		}
	}

	// Only the SPEAKER request is honoured directly. Otherwise the route is chosen from hardware:
	// Bluetooth if there is an adapter and a headset, else the wired headset, else the earpiece.
	override fun activate(route: Route)
	{
		refCount++
		if (refCount == 1)
		{
			Log.i(TAG, "#activate $route")
			updateAvailableHardware()
			val activeAudioRoute = getActiveRoute()
			savedRoute = activeAudioRoute //until we call deactivate we can restore savedRoute

			this.needRoute = activeAudioRoute
			lastAudioRoute = needRoute

			Log.d(TAG, "#activate savedRoute = $savedRoute")

			try
			{
				// The adapter is null when SCO is unsupported. That keeps the Bluetooth actions
				// out of the filter and Bluetooth out of the posted route choice.
				val bluetoothAdapter = if (supportsSco)
				{
					val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
					val ba: BluetoothAdapter? = bluetoothManager.adapter
					ba
				}
				else
				{
					null
				}

				val filter = IntentFilter()
				if (bluetoothAdapter != null)
				{
					filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
					filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
					Log.d(TAG, "registerReceiver ACTION_SCO_AUDIO_STATE_UPDATED is registered")
				}
				else
				{
					Log.d(TAG, "registerReceiver ACTION_SCO_AUDIO_STATE_UPDATED is NOT registered")
				}
				filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				filter.addAction(ACTION_HEADSET_PLUG)

				// registerReceiver returns the current sticky broadcast for the matched actions,
				// if there is one; here it is only used to log the SCO state.
				val intent = context.registerReceiver(broadcastReceiver, filter)
				val scoStatus =
				intent?.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) ?: -1
				Log.d(TAG, "registerReceiver = $intent, scoStatus = ${getToAudioManagerState(scoStatus)}")

				// Route selection is posted to uiHandler. A SPEAKER request goes through
				// setSpeakerOn, so backRoute records the Bluetooth, wired or earpiece route to return to.
				// setSpeakerOn posts again, so the switch takes two hops.
				uiHandler.post {
					// The choice reads connectedHardware as filled above, plus any receiver
					// updates that arrive before this post runs.
					this.needRoute = if (bluetoothAdapter != null && hasBluetoothHeadset)
					{
						Route.BLUETOOTH
					}
					else if (hasWiredHeadset)
					{
						Route.WIRED_HEADSET
					}
					else
					{
						Route.EARPIECE
					}

					if (route == Route.SPEAKER)
					{
						setSpeakerOn(true)
					}
					else
					{
						setRoute(this.needRoute)
					}

				}
			}
			catch (e: Throwable)
			{
				Log.e(TAG, "#activate failed: ${e.message}")
			}
		}
	}

	// The receiver is unregistered at once, and the SCO reset and savedRoute restore are posted.
	// The map is cleared immediately, so every has* getter already reads false when the posted
	// restore runs.
	override fun deactivate()
	{
		refCount--
		if (refCount == 0)
		{
			Log.i(TAG, "#deactivate")
			context.unregisterReceiver(broadcastReceiver)
			uiHandler.post {
				resetSco()
				setRoute(savedRoute)
			}

			connectedHardware.clear()
		}
		// Extra deactivate calls drive the count below zero; it is clamped back to zero so a later
		// activate still triggers setup.
		if (refCount < 0) refCount = 0
	}

	// Focus loss values are only logged and all other values are ignored; the route never changes
	// here.
	override fun setAudioFocus(gain: Int)
	{
		when (gain)
		{
			AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS ->
			{
				Log.d(TAG, "#setAudioFocus $gain (do nothing)")
			}
		}
	}

	// Turns SCO audio state codes into names for log lines.
	private fun getToAudioManagerState(state: Int) = when (state)
	{
		AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> "SCO_AUDIO_STATE_DISCONNECTED"
		AudioManager.SCO_AUDIO_STATE_CONNECTED -> "SCO_AUDIO_STATE_CONNECTED"
		AudioManager.SCO_AUDIO_STATE_CONNECTING -> "SCO_AUDIO_STATE_CONNECTING"
		AudioManager.SCO_AUDIO_STATE_ERROR -> "SCO_AUDIO_STATE_ERROR"
		else -> ""
	}

	// Turns headset profile connection states into names for log lines.
	private fun getToBluetoothHeadsetState(state: Int) = when (state)
	{
		BluetoothProfile.STATE_DISCONNECTED -> "STATE_DISCONNECTED"
		BluetoothProfile.STATE_CONNECTING -> "STATE_CONNECTING"
		BluetoothProfile.STATE_CONNECTED -> "STATE_CONNECTED"
		BluetoothProfile.STATE_DISCONNECTING -> "STATE_DISCONNECTING"
		else -> ""
	}

	// Receives the old and new route each time setRoute changes needRoute.
	interface Listener
	{
		fun onChangeRoute(from: Route, to: Route)
	}
}
