package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelmebex.talker.login.activity.OnboardingActivity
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
 * graphics can't draw, printing the screen's texts).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The back-end stand-in (stubs/server), started and seeded first; the app's server
        // preferences point at it before its first screen.
        val backend = stubserver.BackendServer().seed().start()
        backend.pointApp(app)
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
            intent = shadowOf(activity).nextStartedActivity
            step++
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
