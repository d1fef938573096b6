/*
 * Marks ROOMS as switched off in the backend state before start, so the conferences page (bottom
 * tab index 5) shows the rooms_connect row instead of a room list. Clicking that row opens
 * EnableRoomsFragment in the details pane. Its enableRooms button must then start an ACTION_VIEW
 * intent whose URL carries redirect_action=rooms and an auth_ticket. Started activities are
 * drained beforehand so that the intent read afterwards is the one caused by that button.
 */
package com.pelmebex.talker.main.master.conferences

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.conference.EnableRoomsFragment
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.messenger.VatsServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.BackendServer

/**
 * Turning rooms on: with the company's rooms off at the stand-in, the conferences page offers to
 * connect them; its row opens EnableRoomsFragment, whose button opens the personal account's rooms
 * page, signed in by a web ticket from the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ConferenceRoomsPromoTest {
    @Test
    fun roomsOffOffersToTurnThemOn() {
        val backend = BackendServer().seed()
        backend.state.servicesOff += VatsServices.ROOMS
        backend.start()
        val (standIn, main) = openMainScreen(backend)
        try {
            main.findViewById<ViewGroup>(R.id.main_bottom_navigation).getChildAt(5).findViewById<View>(R.id.icon).performClick()
            val connect = main.getString(R.string.rooms_connect)
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content) as? ConferencesFragment
            await { page()?.isResumed == true && textView(page()!!.requireView(), connect)?.isShown == true }
            (textView(page()!!.requireView(), connect)!!.parent as View).performClick()
            await { main.supportFragmentManager.findFragmentById(R.id.details_content) is EnableRoomsFragment }

            val enable = main.findViewById<View>(R.id.enableRooms)
            assertTrue(enable.isShown)
            val app = RuntimeEnvironment.getApplication()
            // Both queues are emptied so that any activity started earlier, by the main screen or
            // by the application, cannot be mistaken for the browser intent.
            while (shadowOf(main).nextStartedActivity != null) continue
            while (shadowOf(app).nextStartedActivity != null) continue
            enable.performClick()
            var browser: Intent? = null
            // The intent may be started from the activity or from the application, so both queues
            // are checked. browser ?: keeps the first intent found, so later polls cannot consume
            // a second one.
            await { browser = browser ?: shadowOf(main).nextStartedActivity ?: shadowOf(app).nextStartedActivity; browser != null }
            assertEquals(Intent.ACTION_VIEW, browser!!.action)
            // The data string is passed as the failure message, so a failing run shows the actual
            // URL.
            assertTrue(browser!!.dataString, browser!!.dataString!!.contains("redirect_action=rooms&auth_ticket="))
        } finally {
            standIn.stop()
        }
    }
}
