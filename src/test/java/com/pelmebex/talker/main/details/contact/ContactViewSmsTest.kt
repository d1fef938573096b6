package com.pelmebex.talker.main.details.contact

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.ChatFragment
import ellevio.mango.await
import ellevio.mango.awaitListed
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.mango.texts
import ellevio.messenger.ChatStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** SMS from a personal and an address-book contact's view: the SMS button opens the service chat with an SMS draft to the number. */
@RunWith(RobolectricTestRunner::class)
class ContactViewSmsTest {
    @Test
    fun contactsAreTextedFromTheirViews() {
        val (standIn, main) = openMainScreen(stubserver.BackendServer().seed().start())
        try {
            // Started activities are looked for on both the application's and the main activity's
            // shadows.
            val app = RuntimeEnvironment.getApplication()
            main.findViewById<ViewGroup>(R.id.main_bottom_navigation).getChildAt(2).findViewById<View>(R.id.icon).performClick()
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content)!!.requireView()
            val details = main.findViewById<View>(R.id.details_content)
            // the row of [name] in the section under [header] (a header's tap shows its rows)
            fun open(header: Int, name: String) {
                val title = main.getString(header)
                awaitListed(::page, title)
                val list = generateSequence(textView(page(), title) as View) { it.parent as? View }.first { it is RecyclerView } as RecyclerView
                (textView(page(), title)!!.parent as View).performClick()
                // dropWhile skips the children before the section's header, so a row with the same
                // name in another section is not matched.
                fun row() = (0 until list.childCount).map { list.getChildAt(it) }
                    .dropWhile { title !in texts(it) }.firstOrNull { name in texts(it) }
                // The list scrolls to its last item on every poll until the row is attached.
                await { list.scrollToPosition(list.adapter!!.itemCount - 1); row() != null }
                row()!!.performClick()
                // Waits for the name in the details pane and for the SMS button to be shown.
                await { textView(details, name) != null && details.findViewById<View>(R.id.sms)?.isShown == true }
            }
            // the chat the app opens, as Android hands it to the singleTop main screen
            fun smsTo(number: String) {
                details.findViewById<View>(R.id.sms).performClick()
                await {
                    (shadowOf(app).nextStartedActivity ?: shadowOf(main).nextStartedActivity)?.let {
                        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, it)
                    }
                    // Pending fragment transactions run on each poll, before the details pane is
                    // checked for the chat.
                    main.supportFragmentManager.executePendingTransactions()
                    (main.supportFragmentManager.findFragmentById(R.id.details_content) as? ChatFragment)?.arguments?.getString("arg1") == "mango@telecom.service"
                }
                // The chat's draft payload must carry the number passed in, for example
                // 79990000003 for the personal contact.
                assertEquals(number, Injekt.get<ChatStorage>()["mango@telecom.service"]?.draft?.payload?.phone)
            }
            open(R.string.contact_list_personal, "Carol Petrova")
            smsTo("79990000003")
            open(R.string.contact_list_addressbook_vpbx, "Dave Orlov")
            smsTo("79990000004")
        } finally {
            standIn.stop()
        }
    }
}
