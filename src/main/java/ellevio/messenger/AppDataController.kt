/*
 * Singleton that wipes the app's local data. cleanup runs a hook registered through setOnCleanup
 * and then deletes the cache directory. resetAllSettingsAndLocalData first asks the server to
 * reset device settings and then runs cleanup. restarting is true only while that reset runs, and
 * afterwards the session resumes if the app is in the foreground.
 */
package ellevio.messenger

import com.pelmebex.talker.App
import ellevio.api.OneShotApi
import ellevio.classes.Foreground
import ellevio.serialization.json
import ellevio.serialization.xson.SerializerImpl
import ellevio.settings
import ellevio.singletons.Log
import ellevio.singletons.Paths
import ellevio.utils.nameTag
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

object AppDataController {

    private val TAG = AppDataController::class.java.simpleName

    private var onCleanup: (() -> Unit)? = null
    var restarting = false
        private set

    fun setOnCleanup(cleanup: () -> Unit) {
        onCleanup = cleanup
    }

    fun cleanup() {
        onCleanup?.invoke()

        cleanupCache()
    }

    private fun resetDeviceSettings() {
        try {
            // Errors in the request's response are only logged, and any Throwable while building
            // or running it is caught below, so a failed reset never stops the local cleanup.
            val action = OneShotApi.ResetDeviceSettings(SerializerImpl(json), AppSettings.DEFAULT)
                .onSuccess { _, _ -> }
                .onError { _, error -> Log.e(TAG, error.message) }

            val authStorage = Injekt.get<AuthStorage>()
            OneShotApi.run(
                App.instance,
                TAG,
                action,
                authStorage,
                authStorage.ellevioCredentials,
            )
        } catch (t: Throwable) {
            Log.e(this::class.nameTag, t)
        }
    }

    fun resetAllSettingsAndLocalData() {
        restarting = true
        // The finally block runs even when the reset or cleanup throws, so restarting is always
        // cleared and the session restored.
        try {
            // send http request for remove server settings
            resetDeviceSettings()
            cleanup()
        } finally {
            restarting = false
            // Reassigns appSettings to itself so that its setter runs again with the current
            // value.
            settings.appSettings = settings.appSettings

            val foreground = Injekt.get<Foreground>()
            if (foreground.isForeground) {
                val session = Injekt.get<Session>()
                session.resumeSession()
            }
        }
    }

    fun cleanupCache() {
        try {
            val cacheDir = App.instance.cacheDir
            if (cacheDir != null && cacheDir.isDirectory) {
                Paths.deleteRecursive(cacheDir)
            }
        } catch (ex: Exception) {
            Log.e(TAG, "#cleanup exception: ${ex.message}")
        }
    }
}
