// Stand-in for the AppMetrica (Yandex Metrica) analytics SDK, which no registry serves: the calls
// the app makes, written to logcat instead of being sent to an analytics service.
package com.yandex.metrica

import android.app.Application
import android.content.Context
import android.util.Log
import com.yandex.metrica.profile.UserProfile

object YandexMetrica {
    private const val TAG = "YandexMetrica"

    fun activate(context: Context, config: YandexMetricaConfig) {
        Log.i(TAG, "activate ${context.packageName}, crash reporting ${config.crashReporting}")
    }

    fun enableActivityAutoTracking(application: Application) {
        Log.i(TAG, "activity tracking for ${application.packageName}")
    }

    fun setUserProfileID(profileId: String) {
        Log.i(TAG, "profile id '$profileId'")
    }

    fun reportUserProfile(profile: UserProfile) {
        Log.i(TAG, "profile ${profile.attributes}")
    }

    fun reportEvent(eventName: String, attributes: Map<String, Any?>) {
        Log.i(TAG, "event $eventName $attributes")
    }
}
