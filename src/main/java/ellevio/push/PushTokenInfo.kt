/*
 * Exposes a push token account and an update counter as properties backed by the default named
 * preferences.
 */
package ellevio.push

import android.content.Context
import ellevio.config.Preferences
import ellevio.config.SharedPreferenceNames

class PushTokenInfo(context: Context) : Preferences(
    context, SharedPreferenceNames.DEFAULT
) {
    var tokenAccount: String? by OptStringPreference()

    var updateGooglePlayNotifyCounter: Int by IntPreference(0)

    override fun eraseAll() {
        // Only the account is cleared here; the counter keeps its stored value.
        tokenAccount = null
    }
}
