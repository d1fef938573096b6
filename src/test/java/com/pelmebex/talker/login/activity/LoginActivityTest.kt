package com.pelmebex.talker.login.activity

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.lifecycle.Lifecycle
import java.time.Duration
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentLogin2ByPasswordBinding
import com.pelmebex.talker.databinding.FragmentLogin2ByPhoneBinding
import com.pelmebex.talker.databinding.FragmentLogin2PicksipBinding
import com.pelmebex.talker.databinding.FragmentLogin2PincodeBinding
import com.pelmebex.talker.login.fragments.ByPassword
import com.pelmebex.talker.login.fragments.ByPhone
import com.pelmebex.talker.login.fragments.LoginFragment
import com.pelmebex.talker.login.fragments.PickSip
import com.pelmebex.talker.login.fragments.Pincode
import com.pelmebex.talker.main.MainActivity
import ellevio.messenger.AuthStorage
import ellevio.utils.fromHtml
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
import stubserver.BackendState
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** The login screens' ways against the back-end stand-in, from LoginActivity as LaunchActivity starts it. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var backend: BackendServer
    private lateinit var standIn: LoginStandIn


    @Before
    fun setUp() {
        backend = BackendServer().seed().start()
        standIn = LoginStandIn(backend)
    }

    @After
    fun tearDown() {
        standIn.stop()
    }

    private fun await(done: () -> Boolean) = awaitLogin(null, done)

    private fun <T : LoginFragment> LoginActivity.await(type: Class<T>): T {
        var shown: LoginFragment? = null
        await {
            shown = supportFragmentManager.fragments.findLast { it is LoginFragment } as? LoginFragment
            // the screens slide in: their animations run on the clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            type.isInstance(shown) && shown!!.isResumed
        }
        return type.cast(shown)!!
    }

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun View.typeDigits(code: String) = code.forEach { onKeyDown(KeyEvent.KEYCODE_0 + (it - '0'), null) }

    private fun LoginActivity.errorText() = findViewById<ErrorBanner>(R.id.errorBanner).errorText?.toString()

    private fun LoginActivity.awaitMainScreen(): MainActivity {
        var main: Intent? = null
        await {
            main = generateSequence { shadowOf(this).nextStartedActivity }.firstOrNull { it.component?.className == MainActivity::class.java.name }
            main != null
        }
        return Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
    }

    /**
     * The phone and pincode way with its error branches, then the way through to the main screen
     * with a choice of SIP accounts. One test, one LoginActivity: the queues' worker threads are
     * process-wide (ONE_SHOT shares MANGO's), and UiWrapper blocks a worker in runBlocking(Main)
     * for the main looper; Robolectric drops that looper's messages after a test, so a worker
     * caught mid-answer then waits for good and the next test's feature check with it.
     */
    @Test
    fun phoneAndPincodeWithErrorsThenSipChoiceReachMainScreen() {
        // an account with two SIP accounts to choose from
        backend.state.locked {
            backend.state.accounts += BackendState.Account("carol", "carol-pass", "+79990000009", "Carol", "Orlova", "100001", 509,
                "509@users.messenger.example", listOf("carol@sip.local.test:sip-carol-1", "carol-2@sip.local.test:sip-carol-2"))
        }

        val activity = login()
        val phone = FragmentLogin2ByPhoneBinding.bind(activity.await(ByPhone::class.java).requireView())
        // an empty field leaves nothing to send
        assertFalse(phone.proceed.isEnabled)
        // a number no employee has
        phone.loginInput.setText("+79995550000")
        // ready to send: the button shows no spinner
        assertFalse(phone.proceed.isWorking)
        phone.proceed.performClick()
        await { phone.loginError.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.login_no_employee_for_email_or_phone), activity.errorText())

        // a wrong pincode (a second tap on the button counts once its click-once timeout is over)
        phone.loginInput.setText("+79990000001")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        phone.proceed.performClick()
        val pincode = FragmentLogin2PincodeBinding.bind(activity.await(Pincode::class.java).requireView())
        val code = backend.state.locked { backend.state.sentCodes["+79990000001"] }!!
        pincode.pincodeInput.typeDigits(if (code == "1111") "2222" else "1111")
        await { pincode.pincodeIsWrong.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.login_pincode_wrong), activity.errorText())
        assertFalse(Injekt.get<AuthStorage>().mangoCredentials.hasCredentials())

        // a wrong password, on the password screen that the phone screen's button opens
        activity.showLoginByPassword()
        val password = FragmentLogin2ByPasswordBinding.bind(activity.await(ByPassword::class.java).requireView())
        password.loginInput.setText("alice")
        assertFalse(password.proceed.isEnabled)
        password.passwordInput.setText("bob-pass")
        password.proceed.performClick()
        await { password.proceed.isEnabled }
        assertEquals(activity.getString(R.string.error_wrong_login_or_pass), activity.errorText())
        // an expired password: the screen shows the service's answer (this flow sets no new password itself)
        backend.state.locked { backend.state.expiredPasswords += "alice" }
        password.passwordInput.setText("alice-pass")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        password.proceed.performClick()
        await { password.proceed.isEnabled }
        assertEquals(fromHtml(activity.getString(R.string.login2_1140)).toString(), activity.errorText())
        assertFalse(Injekt.get<AuthStorage>().mangoCredentials.hasCredentials())

        // the right pincode, and a choice of SIP accounts, log in to the main screen
        activity.showLoginByPhone()
        val phone2 = FragmentLogin2ByPhoneBinding.bind(activity.await(ByPhone::class.java).requireView())
        phone2.loginInput.setText("+79990000009")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        phone2.proceed.performClick()
        val pincode2 = FragmentLogin2PincodeBinding.bind(activity.await(Pincode::class.java).requireView())
        val code2 = backend.state.locked { backend.state.sentCodes["+79990000009"] }!!
        pincode2.pincodeInput.typeDigits(code2)
        val pick = FragmentLogin2PicksipBinding.bind(activity.await(PickSip::class.java).requireView())
        await { pick.list.visibility == View.VISIBLE }
        assertEquals(2, pick.list.adapter.count)
        pick.list.performItemClick(pick.list, 1, 1)
        val main = activity.awaitMainScreen()
        assertEquals("carol-2@sip.local.test", Injekt.get<AuthStorage>().sipCredentials.sip)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.isFinishing)

        // signed in, the app stays up on the main screen while its queues answer and its session polls
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(200)
        }
        assertEquals(Lifecycle.State.RESUMED, main.lifecycle.currentState)
    }
}
