/*
 * Covers two flows on one backend and one main screen. First, the chat's attachment sheet starts
 * PickContactActivity, and tapping Carol starts PickContactDetailsActivity for a result. There a
 * phone is checked and OK pressed, and the backend's private chat with Bob is polled for a contact
 * message. The details result is then dispatched to the picker by hand to show that it finishes.
 * Second, the contacts tab's add button must list three address books, and the second of them
 * starts PersonalContactEditActivity.
 */
package com.pelmebex.talker.pick

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.ChatFragment
import ellevio.mango.await
import ellevio.mango.tapAttachButton
import ellevio.mango.openMainScreen
import ellevio.mango.texts
import com.pelmebex.talker.main.details.contact.editors.PersonalContactEditActivity
import ellevio.messenger.ChatStorage
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The chat's attachment sheet sends a contact: the contact picker lists Alice's personal
 * contacts, the picked one opens its details, and the checked phone goes to Bob's chat at the
 * back-end stand-in; the details' result closes the picker. The contacts tab's address-book
 * choice opens the editor of the chosen book.
 */
@RunWith(RobolectricTestRunner::class)
class ContactPickersTest {
    @Test
    fun aPickedContactIsSentToTheChat() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            // READ_CONTACTS is granted before the picker is built.
            shadowOf(main.application).grantPermissions(Manifest.permission.READ_CONTACTS)
            val bobId = "502@users.messenger.example"
            // Bob's chat must be in ChatStorage before it is opened by its id.
            await { Injekt.get<ChatStorage>()[bobId] != null }
            main.openChat(bobId, null)
            // The fragment can be present before its view is inflated; finding the attach button
            // shows the view exists.
            await { main.supportFragmentManager.fragments.any { it is ChatFragment && it.view?.findViewById<View>(R.id.select_attach_button) != null } }
            val chat = main.supportFragmentManager.fragments.first { it is ChatFragment }
            tapAttachButton(chat, R.id.button_contact)

            // Takes the next started intent to be the picker's, so nothing else may be started
            // between the tap and this line.
            val picker = Robolectric.buildActivity(PickContactActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            val list = picker.findViewById<RecyclerView>(R.id.contact_list)
            fun row(name: String) = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).any { t -> t.contains(name) } }
            await { row("Carol") != null }
            // the rows take one tap a second, and the attachment sheet's was just now
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            row("Carol")!!.performClick()

            // Drains the picker's started intents up to the details screen's request; first throws
            // if there is none.
            val request = generateSequence { shadowOf(picker).nextStartedActivityForResult }.first { it.intent.component?.className == PickContactDetailsActivity::class.java.name }
            val details = Robolectric.buildActivity(PickContactDetailsActivity::class.java, request.intent).setup().get()
            val items = details.findViewById<RecyclerView>(R.id.recyclerView)
            // Waits for both the name header and at least one bound phone row.
            await { details.findViewById<TextView>(R.id.name).text.contains("Carol") && items.childCount > 0 }
            (0 until items.childCount).map { items.getChildAt(it) }.first { texts(it).any { t -> t.replace(Regex("[^0-9]"), "").endsWith("9990000003") } }
                .findViewById<View>(R.id.clickableView).performClick()
            // The row above is the one whose digits end in 9990000003, and its clickableView
            // checks that phone. clickMenuItem returns true only when the OK item was found and
            // handled.
            assertTrue(shadowOf(details).clickMenuItem(R.id.action_ok))
            assertEquals(Activity.RESULT_OK, shadowOf(details).resultCode)

            // The backend's private chat whose members include Bob.
            val private = backend.state.chats.first { it.members.contains(bobId) && it.type == stubserver.BackendState.PRIVATE }
            await { private.messages.any { it.type == "contact" } }
            // Only the newest message is checked for the number, so the contact has to be the last
            // message in the chat.
            assertTrue(private.messages.last().payload.toString().contains("9990000003"))
            // the details' result closes the picker
            picker.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(picker.isFinishing)

            // the contacts tab's add button asks which address book to add to, and the choice opens its editor
            val bottom = main.findViewById<ViewGroup>(R.id.main_bottom_navigation)
            // The third bottom tab is the contacts tab, whose speed_dial button is awaited next.
            bottom.getChildAt(2).findViewById<View>(R.id.icon).performClick()
            await { main.findViewById<View>(R.id.speed_dial)?.isShown == true }
            main.findViewById<View>(R.id.speed_dial).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The latest dialog is taken to be an AlertDialog whose list holds the address books.
            val books = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            assertEquals(3, books.adapter.count)
            // Clicks position 1, the second book, with no row view; the id argument mirrors the
            // position.
            books.performItemClick(null, 1, 1)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(PersonalContactEditActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        } finally {
            standIn.stop()
            backend.stop()
        }
    }
}
