package ellevio.utils

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.browser.auth.AuthTabIntent

/**
 * Wraps an Auth Tab launcher whose results all go to callback.
 */
class AuthTabLauncher(val activity: ComponentActivity, val callback: (AuthTabIntent.AuthResult) -> Unit) {

    /**
     * Registered at construction, since activity result launchers must be registered before the
     * activity is started.
     */
    private val requestLauncher = AuthTabIntent.registerActivityResultLauncher(activity) {
        this.callback(it)
    }

    /**
     * @param redirect redirect link which will be called by OIDC server; for https links its host and path are used,
     * otherwise its scheme.
     */
    fun launch(intent : AuthTabIntent, uri: Uri, redirect : String) {
        val r = Uri.parse(redirect)
        // https redirects match by host and path; other schemes match by scheme only. Missing
        // parts are passed as empty strings.
        if (r.scheme == "https") {
            intent.launch(requestLauncher, uri, r.host ?: "", r.path ?: "")
        } else {
            intent.launch(requestLauncher, uri, r.scheme ?: "")
        }
    }
}
