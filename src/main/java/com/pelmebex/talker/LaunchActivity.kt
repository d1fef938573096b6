/*
 * Decides where each app launch goes, then always finishes itself. handleIntent runs first and may
 * consume call, SSO or video-conference links. Otherwise the injected AuthStorage picks the route:
 * authorized users get MainActivity, and everyone else gets onboarding or login. On the login path
 * the launch intent is parked in MainActivity.startIntent, a static field on MainActivity.
 */
package com.pelmebex.talker

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelmebex.talker.login.LoginFlow
import com.pelmebex.talker.login.activity.LoginActivity
import com.pelmebex.talker.login.activity.OnboardingActivity
import com.pelmebex.talker.main.MainActivity
import ellevio.mango.vkcalls.VideoCalls
import ellevio.messenger.AuthStorage
import ellevio.ui.dialogs.CallOptionsDialog
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class LaunchActivity : AppCompatActivity() {
    private val authStorage: AuthStorage = Injekt.get()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A consumed intent skips all of the routing below, and the activity closes at once.
        if (handleIntent(intent)) {
            finish()
            return
        }

        if (authStorage.isAuthorized) {
            // This static flag on LoginActivity is set only on the already-authorized path.
            LoginActivity.appLaunchedSent = true
            // Copying the launch intent keeps its action, data and extras; only the target
            // component changes, so MainActivity receives the original payload.
            Intent(intent).apply {
                component = ComponentName(this@LaunchActivity, MainActivity::class.java)
                startActivity(this)
            }
        } else if (!OnboardingActivity.show(this)) {
            // The intent is stored in a static field before login starts because this activity
            // finishes below and cannot hold it.
            MainActivity.startIntent = intent
            LoginActivity.start(this)
        }

        finish()
    }

    /**
     * Handles call and deep-link intents; returns true if the intent was consumed.
     */
    private fun handleIntent(intent: Intent?): Boolean {
        val action = intent?.action
        // A null intent or an empty action is never consumed, so onCreate falls through to normal
        // routing.
        if (intent != null && !action.isNullOrEmpty()) {
            when (action) {
                // Only these six actions are inspected; any other action returns false. Within
                // them, the scheme picks the branch.
                Intent.ACTION_DIAL,
                Intent.ACTION_CALL,
                Intent.ACTION_VIEW,
                Intent.ACTION_CALL_BUTTON,
                "android.intent.action.CALL_PRIVILEGED",
                "android.intent.action.CALL_DIAL" -> {
                    when (intent.scheme) {
                        "mtalker" -> {
                            // A missing data URI or host returns false, so the link is treated as
                            // a plain launch.
                            val uri = intent.data ?: return false
                            when (uri.host ?: return false) {
                                "call" -> {
                                    // An unauthorized call link is not consumed, and onCreate
                                    // continues to the onboarding or login route.
                                    if (!authStorage.isAuthorized) {
                                        return false
                                    }
                                    val number = uri.getQueryParameter("callto").orEmpty()
                                    if (number.isNotEmpty()) {
                                        CallOptionsDialog.call(this, number)
                                        return true
                                    }
                                }
                                "sso" -> {
                                    // SSO links are ignored once authorized. Otherwise the full
                                    // link is stored with authStorage.setSsoUrl before LoginActivity
                                    // starts.
                                    if (authStorage.isAuthorized) {
                                        return false
                                    }
                                    // The SSO open mode is reset before the link is stored, so a
                                    // mode left over from an earlier flow does not apply to this
                                    // link.
                                    LoginFlow.resetSsoOpenMode()
                                    authStorage.setSsoUrl(uri.toString())
                                    LoginActivity.start(this)
                                    return true
                                }
                                "videocall", "vkcall" -> {
                                    val accessKey = uri.pathSegments.firstOrNull() ?: return false
                                    val url = VideoCalls.joinUrlFromAccessKey(accessKey)
                                    if (!authStorage.isAuthorized) {
                                        OnboardingActivity.startConference(this, url)
                                    } else {
                                        MainActivity.startConference(this, url)
                                    }
                                    return true
                                }
                            }
                        }
                        "https" -> {
                            // An https link is consumed only when VideoCalls accepts it as a join
                            // URL; any other https link launches the app normally.
                            intent.data?.toString()?.let { url ->
                                if (VideoCalls.isValidJoinUrl(url)) {
                                    if (!authStorage.isAuthorized) {
                                        OnboardingActivity.startConference(this, url)
                                    } else {
                                        MainActivity.startConference(this, url)
                                    }
                                    return true
                                }
                            }
                        }
                    }
                }
            }
        }
        return false
    }
}
