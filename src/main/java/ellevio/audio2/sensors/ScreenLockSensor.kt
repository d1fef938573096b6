/*
 * Holds a proximity screen-off wake lock while enabled is true, so the screen turns off when
 * something is near the sensor. Setting enabled to true releases any earlier lock and acquires a
 * new one, and setting it to false releases the lock. On Android 13 and later, a state listener
 * sets enabled back to false when the lock is no longer held. The setter synchronizes on the
 * object and ignores unchanged values. On a device that does not support this lock level, enabling
 * leaves the value false.
 */
package ellevio.audio2.sensors

import android.content.Context
import android.os.Build
import android.os.PowerManager
import ellevio.singletons.Log
import ellevio.utils.getNameTag

class ScreenLockSensor(private val context: Context) {

    var enabled: Boolean = false
        set(value) {
            // The state listener runs on the main executor and re-enters this setter, and the lock
            // keeps it from interleaving with callers on other threads.
            synchronized(this) {
                if (field != value) {
                    try {
                        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager?)
                            ?.apply {
                                if (value) {
                                    if (!isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                                        field = false
                                        return // returns from the setter, not only from apply
                                    }
                                    // Releases a lock still held in wakeLock before replacing it.
                                    releaseLock()
                                    wakeLock = newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG)
                                        ?.apply {
                                            acquire()
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                                // When isHeld turns false, this goes back through
                                                // the setter, which releases the lock and records
                                                // false.
                                                setStateListener(context.mainExecutor) { isHeld ->
                                                    if (!isHeld) enabled = false
                                                }
                                            }
                                        }
                                } else {
                                    releaseLock()
                                }
                                // Reached only when the PowerManager exists, so a null service or
                                // an exception leaves the old value in place.
                                field = value
                            }
                    } catch (t: Throwable) {
                        // Errors are logged and swallowed, so a failed toggle leaves enabled
                        // unchanged.
                        Log.e(this::class.getNameTag(), t)
                    }
                }
            }
        }

    private var wakeLock: PowerManager.WakeLock? = null

    private fun releaseLock() {
        wakeLock?.apply {
            // The field is cleared first, and the apply receiver still points at the lock being
            // released.
            wakeLock = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The listener is removed before releasing, so this release does not trigger the
                // callback that sets enabled to false.
                setStateListener(context.mainExecutor, null)
            }
            if (isHeld) {
                // With this flag the screen stays off until the object moves away, instead of
                // turning on at once.
                release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
            }
        }
    }

    companion object {
        private val TAG = "audio.ScreenLockSensor"
    }
}
