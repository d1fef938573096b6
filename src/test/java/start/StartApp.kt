package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentLogin2ByPasswordBinding
import com.pelmebex.talker.databinding.FragmentLogin2ByPhoneBinding
import com.pelmebex.talker.login.activity.LoginActivity
import com.pelmebex.talker.login.activity.LoginStandIn
import com.pelmebex.talker.login.activity.OnboardingActivity
import com.pelmebex.talker.login.fragments.ByPassword
import com.pelmebex.talker.login.fragments.ByPhone
import com.pelmebex.talker.login.fragments.LoginFragment
import com.pelmebex.talker.main.MainActivity
import java.time.Duration
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): the host, Robolectric, creates the application that the manifest
 * names and runs its launcher activity, then follows each activity it starts, printing each
 * activity's name and saving a PNG of its screen into target/screens/ (or, where native
 * graphics can't draw, printing the screen's texts). Given -Dlogin and -Dpassword, it types them
 * into the login screen's password page, follows on to the main screen and saves each bottom tab's screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private var standIn: LoginStandIn? = null

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The back-end stand-in (stubs/server), started and seeded first; the app's server
        // preferences point at it before its first screen.
        val backend = stubserver.BackendServer().seed().start()
        backend.pointApp(app)
        val login = System.getProperty("login")?.takeIf { it.isNotEmpty() }
        val password = System.getProperty("password").orEmpty()
        // signing in needs the host's network up and the setting kept on the stand-in (LoginStandIn)
        // (kept in a field: the preferences hold its listener weakly)
        if (login != null) standIn = LoginStandIn(backend)
        println("back-end stand-in: ${backend.root} (accounts alice / alice-pass, bob / bob-pass)")
        val out = File("target/screens").apply { mkdirs() }
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var step = 0
        while (intent != null && step < 10) {
            val name = intent.component?.className ?: break
            println("activity: $name")
            val cls = try {
                Class.forName(name).asSubclass(Activity::class.java)
            } catch (e: ClassNotFoundException) {
                println("missing class: $name")
                return
            }
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            screen(activity, File(out, "%02d-%s.png".format(step, cls.simpleName)))
            // Onboarding waits for a tap: skip it, as a user would, on to the login screen
            if (activity is OnboardingActivity) {
                activity.binding.skipButton.performClick()
                shadowOf(Looper.getMainLooper()).idle()
            }
            if (activity is LoginActivity && login != null) {
                intent = signIn(activity, login, password)
            } else if (activity is MainActivity) {
                tabs(activity, out)
                break
            } else {
                intent = shadowOf(activity).nextStartedActivity
            }
            step++
        }
    }

    /** Types the login and password into the password page as a user would; the main screen's intent once signed in. */
    private fun signIn(activity: LoginActivity, login: String, password: String): Intent? {
        val phone = activity.await(ByPhone::class.java) ?: return null
        FragmentLogin2ByPhoneBinding.bind(phone.requireView()).loginByPass.performClick()
        val page = FragmentLogin2ByPasswordBinding.bind((activity.await(ByPassword::class.java) ?: return null).requireView())
        page.loginInput.setText(login)
        page.passwordInput.setText(password)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        page.proceed.performClick()
        println("signing in as $login")
        val until = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            generateSequence { shadowOf(activity).nextStartedActivity }
                .firstOrNull { it.component?.className == MainActivity::class.java.name }?.let { return it }
            Thread.sleep(50)
        }
        println("not signed in (proceed enabled: ${page.proceed.isEnabled}): " + texts(activity.window.decorView))
        return null
    }

    private fun <T : LoginFragment> LoginActivity.await(type: Class<T>): T? {
        val until = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < until) {
            // the login pages slide in on the clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            val shown = supportFragmentManager.fragments.findLast { it is LoginFragment }
            if (type.isInstance(shown) && shown!!.isResumed) return type.cast(shown)
            Thread.sleep(20)
        }
        return null
    }

    /** Taps each bottom tab as a user would and saves its screen once its lists have loaded. */
    private fun tabs(main: MainActivity, out: File) {
        val bottom = main.findViewById<ViewGroup>(R.id.main_bottom_navigation)
        for (i in 0 until bottom.childCount) {
            bottom.getChildAt(i).findViewById<View>(R.id.icon).performClick()
            repeat(20) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(50)
            }
            val name = main.supportFragmentManager.findFragmentById(R.id.main_content)?.javaClass?.simpleName
            println("tab: $name")
            screen(main, File(out, "tab%d-%s.png".format(i, name)))
        }
    }

    private fun screen(activity: Activity, file: File) {
        val root = activity.window.decorView
        try {
            if (root.width == 0) {
                root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
                root.layout(0, 0, 480, 800)
            }
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: $file")
        } catch (e: Throwable) {
            println("screen texts: " + texts(root))
        }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
