/*
 * Tracks whether the app counts as foreground, using one list of classes for started activities
 * and foreground services, and tells registered listeners when that state flips. An activity
 * resume or a foreground service start marks the app foreground at once. A stop only schedules a
 * check on the main looper after CHECK_DELAY, so a stop followed quickly by another start produces
 * no background event. init creates the single instance and registers the lifecycle callbacks; get
 * throws until init has run. Per-activity fragment callbacks only record and log resumed
 * fragments.
 */
package ellevio.classes

import android.app.Activity
import android.app.Application
import android.app.Service
import android.app.usage.UsageStatsManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.pelmebex.talker.App
import java.util.concurrent.CopyOnWriteArrayList
import ellevio.log.BaseLogger
import ellevio.singletons.BriefLog
import ellevio.singletons.Log
import ellevio.utils.removeLastOccurrence

class ForegroundWatcher : Foreground, Application.ActivityLifecycleCallbacks {

    /**
     * Every resume or service start sets this to true; only checkingTask sets it back to false.
     */
    private var foreground: Boolean = false
    /**
     * Keyed by activity instance, so onActivityPreDestroyed can unregister exactly the callbacks
     * object that was registered for that activity.
     */
    private val fragmentCallbacks = mutableMapOf<FragmentActivity, FragmentManager.FragmentLifecycleCallbacks>()

    override val isForeground: Boolean
        get() = foreground

    override fun addListener(listener: Foreground.Listener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: Foreground.Listener) {
        listeners.remove(listener)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
        val act = activity as? FragmentActivity
        val fm = act?.supportFragmentManager
        if (fm != null) {
            val fragmentCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {

                // Holds the classes of this activity's resumed fragments, in resume order.
                private val fragments: MutableList<Class<*>> = mutableListOf()

                override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                    val c = f::class.java
                    fragments.add(c)
                    BriefLog.i(TAG, "#foreground #fragment #resumed ${activity::class.java.simpleName}: $fragments")
                }

                override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
                    val c = f::class.java
                    // Removing the last match means two resumed fragments of one class leave one
                    // entry, e.g. [A, B, A] minus A gives [A, B].
                    fragments.removeLastOccurrence(c)
                    BriefLog.i(TAG, "#foreground #fragment #paused ${activity::class.java.simpleName}: $fragments  -${c.simpleName}")
                }
            }

            this.fragmentCallbacks[activity] = fragmentCallbacks
            // Passing false for recursive means fragments nested inside other fragments are not
            // reported.
            fm.registerFragmentLifecycleCallbacks(fragmentCallbacks, false)
        }
    }


    override fun onActivityPreDestroyed(activity: Activity) {
        val fragmentCallbacks = this.fragmentCallbacks.remove(activity)
        if (fragmentCallbacks != null) {
            val act = activity as? FragmentActivity
            val fm = act?.supportFragmentManager
            if (fm != null) {
                fm.unregisterFragmentLifecycleCallbacks(fragmentCallbacks)
            }
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // Classes are stored, not instances, so two started instances of one activity give two
        // entries, and each stop removes one of them.
        activityList.add(activity::class.java)
        BriefLog.i(TAG, "#foreground #started ${activity::class.java.simpleName} - (${activityList.size}): $activityList")
    }

    // On transition to foreground,
    //      - immediately call onBecameForeground and only remove callbacks or cancel checking on foreground etc
    // transition from foreground is not immediate and should:
    //      - remove callbacks asap
    //      - check after some delay [CHECK_DELAY]
    override fun onActivityResumed(activity: Activity) {
        BriefLog.i(TAG, "#foreground #resumed ${activity::class.java.simpleName} - (${activityList.size}): $activityList")
        checkBecameForeground()
    }

    /**
     * The flag is set and any pending background check is cancelled before listeners run, so a
     * check queued by an earlier stop cannot undo this foreground state. Listeners hear only the
     * false-to-true change.
     */
    private fun checkBecameForeground() {
        val wasForeground = isForeground
        foreground = true
        handler.removeCallbacks(checkingTask)

        if (!wasForeground) {
            val context = App.instance
            // appStandbyBucket needs API 28; on older devices usage is null and the standby part
            // is left out of the log.
            val usage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ContextCompat.getSystemService(context, UsageStatsManager::class.java)
            } else {
                null
            }
            val standby = if (usage != null) ", standby=${usage.appStandbyBucket}" else ""
            val cm = ContextCompat.getSystemService(context, PowerManager::class.java)
            val battery = if (cm == null) "" else ", ignoreOpt=${cm.isIgnoringBatteryOptimizations(context.packageName)}"
            BriefLog.i(TAG, "went #foreground (${activityList.size}): $activityList$standby$battery")
            // Each listener gets its own try, so one throwing listener does not stop the rest from
            // being notified.
            for (l in listeners) {
                try {
                    l.onBecameForeground()
                } catch (e: Exception) {
                    Log.e(TAG, "Listener threw exception!", e)
                }
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        BriefLog.i(TAG, "#foreground #paused ${activity::class.java.simpleName} - items (${activityList.size}): $activityList")
    }

    override fun onActivityStopped(activity: Activity) {
        activityList.remove(activity::class.java)
        BriefLog.i(TAG, "#foreground #stopped ${activity::class.java.simpleName} - (${activityList.size}): $activityList")
        // Cancelling first keeps at most one check pending, so every stop restarts the full
        // CHECK_DELAY window.
        handler.removeCallbacks(checkingTask)
        handler.postDelayed(checkingTask, CHECK_DELAY)
    }

    private val handler: Handler = Handler(Looper.getMainLooper())
    private val checkingTask: Runnable = Runnable {
        // For example, if A stops at 0 ms and B starts at 200 ms, the list is not empty at 500 ms
        // and nothing happens. If nothing starts, the list is empty at 500 ms and listeners hear
        // onBecameBackground.
        if (isForeground && activityList.isEmpty()) {
            foreground = false
            BriefLog.i(TAG, "#foreground went background")
            for (l in listeners) {
                try {
                    l.onBecameBackground()
                } catch (e: Exception) {
                    Log.e(TAG, "Listener threw exception!", e)
                }
            }
            // Buffered logs are flushed each time the app goes background.
            BaseLogger.flushAll()
        }
    }

    companion object {
        private val TAG: String = ForegroundWatcher::class.java.simpleName
        private var instance: ForegroundWatcher? = null
        val CHECK_DELAY = 500L
        /**
         * Repeated calls return the existing instance without registering again, so lifecycle
         * events are never delivered twice.
         */
        fun init(application: Application): ForegroundWatcher {
            var ins: ForegroundWatcher
            if (instance == null) {
                ins = ForegroundWatcher()
                instance = ins
                application.registerActivityLifecycleCallbacks(ins)
            } else {
                ins = instance!!
            }
            return ins
        }

        fun get(): ForegroundWatcher {
            return instance ?: throw IllegalStateException("Foreground is not initialised")
        }
    }

    private val listeners = CopyOnWriteArrayList<Foreground.Listener>()
    /**
     * Shared by activities and foreground services; the app counts as foreground while this list
     * is non-empty.
     */
    private val activityList: MutableList<Class<*>> = mutableListOf()

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        Log.i(TAG, "#foreground #savestate ${activity::class.java.simpleName} - (${activityList.size}): $activityList")
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onStartForegroundService(service: Service) {
        // Posting runs the list change on the main looper, the same thread as the activity
        // callbacks and checkingTask. The contains check keeps a second start of the same service
        // class from adding a second entry.
        handler.post {
            val c = service::class.java
            if (!activityList.contains(c)) {
                activityList.add(c)
                BriefLog.i(TAG, "#foreground #started ${c.simpleName} - (${activityList.size}): $activityList")
                checkBecameForeground()
            }
        }
    }

    override fun onStopForegroundService(service: Service) {
        handler.post {
            val c = service::class.java
            val removed = activityList.remove(c)
            // The background check is rescheduled only if this service was actually counted as
            // started.
            if (removed) {
                BriefLog.i(TAG, "#foreground #stopped ${c.simpleName} - (${activityList.size}): $activityList")
                handler.removeCallbacks(checkingTask)
                handler.postDelayed(checkingTask, CHECK_DELAY)
            }
        }
    }

}
