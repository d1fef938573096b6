/*
 * Opens CallbackActivity through its static callback with the number to call, types the user's own
 * number, taps the button and waits for the screen to finish, then requires BackendServer to have
 * recorded exactly one callback.
 */
package com.pelmebex.talker.main.details.call

import android.widget.EditText
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.mango.openMainScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A callback ordered from its screen reaches the back-end stand-in's /callback with both numbers. */
@RunWith(RobolectricTestRunner::class)
class CallbackTest {
    @Test
    fun callbackOrderedReachesService() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            // Robolectric does not run the started activity; its intent is taken from main's
            // started activities on the next line.
            CallbackActivity.callback(main, "+79990000002", null)
            val screen = Robolectric.buildActivity(CallbackActivity::class.java, shadowOf(main).nextStartedActivity).setup().visible().get()
            screen.findViewById<EditText>(R.id.my_number).setText("+79990000001")
            screen.findViewById<android.view.View>(R.id.btn_callback).performClick()
            await { screen.isFinishing }
            // single() fails if no callback or more than one reached the back end.
            val (from, to) = backend.other.callbacks.single()
            // Only digits are compared, so the plus sign and any formatting the app adds still
            // yield 79990000001.
            assertEquals("79990000001", from.filter { it.isDigit() })
            assertEquals("79990000002", to.filter { it.isDigit() })
        } finally {
            standIn.stop()
        }
    }
}
