/*
 * Derives an app-wide running state from activity callbacks registered on the Application at
 * construction. Each resumed activity adds its class to a list and each paused one removes it. The
 * first resume, taking the size from 0 to 1, fires notifyStart on the notifier handed to Storage.
 * Falling back to zero fires notifyEnd. isRunning reads the same list.
 */
package ellevio.classes

import android.app.Activity
import android.app.Application
import android.os.Bundle

import ellevio.singletons.Log

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ApplicationLifecycleWatcher(application: Application) : Storage<ApplicationLifecycle.Listener, ApplicationLifecycleNotifier>(
    ApplicationLifecycleNotifier()
), ApplicationLifecycle {
    /**
     * Holds one entry per resume, duplicates allowed; remove drops only one matching class, so two
     * resumed instances of one activity class count as two.
     */
    private val activityList: MutableList<Class<*>> =
        ArrayList<Class<*>>()

    override val isRunning: Boolean
        get() = activityList.size > 0

    override fun eraseAll() {
    }

    private val lifecycle = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {
            activityList.add(activity.javaClass)
            Log.i(TAG, "#app #resumed / " + activityList.size)
            if (activityList.size == 1) {
                Log.i(TAG, "#app #started")
                notifier.notifyStart()
            }
        }

        override fun onActivityPaused(activity: Activity) {
            // If the outgoing activity pauses before the next one resumes, the size reaches zero
            // here and an end is followed by a new start.
            activityList.remove(activity.javaClass)
            Log.i(TAG, "#app #paused / " + activityList.size)
            if (activityList.size == 0) {
                Log.i(TAG, "#app #stopped")
                notifier.notifyEnd()
            }
        }

        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object {
        private val TAG: String = ApplicationLifecycleWatcher::class.java.simpleName

        // gives the registered instance of the ApplicationLifecycle from the
        // DependencyInjection container
        fun get(): ApplicationLifecycle = Injekt.get<ApplicationLifecycle>()
    }

    init {
        // registers activity callback to be able to monitor active activities of the app
        // and find out if the app is already started or not
        application.registerActivityLifecycleCallbacks(lifecycle)
    }
}
