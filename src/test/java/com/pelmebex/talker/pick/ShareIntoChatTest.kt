package com.pelmebex.talker.pick

import android.content.Intent
import android.os.Looper
import android.view.View
import com.pelmebex.talker.R
import ellevio.mango.openMainScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Another app shares a text: the system finds the app's share target by its manifest filter, and the share screen opens. */
@RunWith(RobolectricTestRunner::class)
class ShareIntoChatTest {
    @Test
    fun aSharedTextOpensTheShareScreen() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared from the browser")
            val targets = main.packageManager.queryIntentActivities(share, 0).map { it.activityInfo.name }
            assertEquals(listOf(ForwardingActivity::class.java.name), targets)

            val activity = Robolectric.buildActivity(ForwardingActivity::class.java, share.setClassName(main, targets.single())).setup().get()
            // it opens as the share screen, on the chat tab (its list of chats shows no rows yet: see the README)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(false, activity.isFinishing)
            assertEquals(true, activity.supportFragmentManager.findFragmentByTag(ForwardingActivity.TAG_FRAGMENT) is ForwardingFragment)
            assertEquals(true, activity.findViewById<View>(R.id.chat_list) != null)
        } finally {
            standIn.stop()
            backend.stop()
        }
    }
}
