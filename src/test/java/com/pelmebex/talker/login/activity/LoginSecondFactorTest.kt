package com.pelmebex.talker.login.activity

import android.view.KeyEvent
import android.view.View
import java.time.Duration
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentLogin22faBinding
import com.pelmebex.talker.databinding.FragmentLogin2ByPasswordBinding
import com.pelmebex.talker.login.fragments.ByPassword
import com.pelmebex.talker.login.fragments.ByPhone
import com.pelmebex.talker.login.fragments.LoginFragment
import com.pelmebex.talker.login.fragments.SecondFactor
import com.pelmebex.talker.main.MainActivity
import ellevio.messenger.AuthStorage
import ellevio.ui.elements.ErrorBanner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.BackendServer
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** A password sign-in that the server answers by asking for a second factor (1120), then its code. */
@RunWith(RobolectricTestRunner::class)
class LoginSecondFactorTest {
    private lateinit var backend: BackendServer
    private lateinit var standIn: LoginStandIn


    @Before
    fun setUp() {
        backend = BackendServer().seed().start()
        // This must happen before any sign-in, so that bob's password alone does not sign him in.
        backend.state.locked { backend.state.secondFactorLogins += "bob" }
        standIn = LoginStandIn(backend)
    }

    @After
    fun tearDown() {
        standIn.stop()
    }

    private fun await(done: () -> Boolean) = awaitLogin(Duration.ofMillis(300), done)

    /**
     * Polls until the last LoginFragment in the manager is of the given type and resumed, so that
     * requireView on it has a view to return.
     */
    private fun <T : LoginFragment> LoginActivity.await(type: Class<T>): T {
        var shown: LoginFragment? = null
        await {
            shown = supportFragmentManager.fragments.findLast { it is LoginFragment } as? LoginFragment
            type.isInstance(shown) && shown!!.isResumed
        }
        // The cast cannot fail, because the loop only ends once isInstance held for this fragment.
        return type.cast(shown)!!
    }

    /**
     * Each character becomes the key code at its offset from KEYCODE_0, so '7' gives KEYCODE_7
     * because the digit codes are consecutive; only digit strings give digit keys.
     */
    private fun View.typeDigits(code: String) = code.forEach { onKeyDown(KeyEvent.KEYCODE_0 + (it - '0'), null) }

    @Test
    fun passwordThenSecondFactorReachesMainScreen() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The screen opens on the phone sign-in, and the switch to the password screen waits until
        // that sign-in is shown.
        activity.await(ByPhone::class.java)
        activity.showLoginByPassword()
        val password = FragmentLogin2ByPasswordBinding.bind(activity.await(ByPassword::class.java).requireView())
        password.loginInput.setText("bob")
        password.passwordInput.setText("bob-pass")
        password.proceed.performClick()

        // the second factor's screen; the password alone signed nobody in
        val second = FragmentLogin22faBinding.bind(activity.await(SecondFactor::class.java).requireView())
        assertFalse(Injekt.get<AuthStorage>().mangoCredentials.hasCredentials())
        // single() also asserts that exactly one second factor was issued; the pair's second part
        // is the code sent.
        val code = backend.state.locked { backend.state.secondFactors.values.single().second }

        // a wrong code
        second.codeInput.typeDigits(if (code == "111111") "222222" else "111111")
        // Typing the sixth digit submits the code, and the wrong-code marker shows once the server
        // has answered.
        await { second.codeIsWrong.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.login_pincode_wrong), activity.findViewById<ErrorBanner>(R.id.errorBanner).errorText?.toString())

        // the code sent signs in, through to the main screen
        second.codeInput.typeDigits(code)
        // Drains every started activity until null, because other intents may come before the one
        // for MainActivity.
        await { generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == MainActivity::class.java.name } }
        assertEquals("bob@sip.local.test", Injekt.get<AuthStorage>().sipCredentials.sip)
    }
}
