/*
 * Maps the phone's call state to AudioUseCase values and passes each change to the listener:
 * off-hook becomes CALL, ringing becomes RINGING, and idle becomes DEFAULT. start subscribes the
 * internal PhoneStateListener to call-state events, but on Android 11 and later only if
 * READ_PHONE_STATE is granted. stop unsubscribes it. Errors from the telephony service in start or
 * stop are logged, not thrown. isDeviceInCall gives a one-time answer under the same permission
 * rule and returns false when the permission is missing.
 */
package ellevio.audio2.sensors

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import ellevio.audio2.AudioUseCase
import ellevio.singletons.Log
import ellevio.utils.getNameTag

class TelephonyStateSensor(private val context: Context, private val listener: Listener) {

    @TargetApi(Build.VERSION_CODES.S)
    private val internalListener = object : PhoneStateListener() {
        // incomingNumber is not used, so only the state code matters.
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            // Unknown state codes return early without notifying the listener.
            val s = when (state) {
                TelephonyManager.CALL_STATE_OFFHOOK -> AudioUseCase.CALL
                TelephonyManager.CALL_STATE_RINGING -> AudioUseCase.RINGING
                TelephonyManager.CALL_STATE_IDLE -> AudioUseCase.DEFAULT
                else -> return
            }

            listener.onPhoneCallStateChanged(s)
        }
    }

    fun start() {
        // Below Android 11 the permission is not checked here and the subscription is attempted
        // anyway, and any exception from listen is caught below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                .listen(internalListener, PhoneStateListener.LISTEN_CALL_STATE)
        } catch (e: Throwable) {
            Log.e(this::class.getNameTag(), e)
        }
    }

    fun stop() {
        try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                .listen(internalListener, PhoneStateListener.LISTEN_NONE)
        } catch (e: Throwable) {
            Log.e(this::class.getNameTag(), e)
        }
    }

    fun interface Listener {
        fun onPhoneCallStateChanged(state: AudioUseCase)
    }

    companion object {
        fun isDeviceInCall(context: Context): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // A missing permission gives false, the same answer as no call, so callers cannot
                // tell the two apart.
                return false
            }
            // Only IDLE is excluded, so both ringing and off-hook count as being in a call.
            return (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                .callState != TelephonyManager.CALL_STATE_IDLE
        }
    }
}
