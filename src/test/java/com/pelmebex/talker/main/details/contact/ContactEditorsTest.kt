/*
 * Checks that a personal contact and an address-book contact, each opened from a collapsed section
 * in the contacts tab, can be renamed in the editor launched by the details toolbar's edit action.
 * The test also checks that the server keeps each one as the same entry. open() expands a section
 * and taps a row, edit() triggers the action, and rename() finds the field holding the old value,
 * replaces it and presses OK. Each editor activity is built from the intent the main screen
 * started, and afterwards the server-side lists are checked for the new name, an unchanged count
 * and, for the personal contact, an unchanged id.
 */
package com.pelmebex.talker.main.details.contact

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.contact.editors.AddressBookContactEditActivity
import com.pelmebex.talker.main.details.contact.editors.PersonalContactEditActivity
import ellevio.mango.await
import ellevio.mango.awaitListed
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The contacts tab opens a personal contact's view and an address-book contact's view; each
 * view's edit action opens its editor, and the renamed contact is saved at the back-end stand-in
 * as the same contact.
 */
@RunWith(RobolectricTestRunner::class)
class ContactEditorsTest {
    @Test
    fun personalAndAddressBookContactsAreEditedFromTheirViews() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            // The signed-in account, whose personal list is read both before and after the rename.
            val alice = backend.state.account("501@users.messenger.example")!!
            // Returns null when the contact has no firstName or the value is not a primitive.
            fun firstName(c: kotlinx.serialization.json.JsonObject) = c["firstName"]?.jsonPrimitive?.content
            // The id is read before the edit, so the same id can be required afterwards.
            val carolId = alice.personal.first { firstName(it) == "Carol" }["id"]!!.jsonPrimitive.content
            val bottom = main.findViewById<ViewGroup>(R.id.main_bottom_navigation)
            // Clicks the icon of the bottom navigation item at index 2.
            bottom.getChildAt(2).findViewById<View>(R.id.icon).performClick()
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content)!!.requireView()
            // a section starts collapsed: a tap on its header shows its rows, a tap on a row the contact's view
            fun open(header: Int, name: String) {
                awaitListed(::page, main.getString(header))
                // Climbs from the header's text view to the enclosing RecyclerView.
                val list = generateSequence(textView(page(), main.getString(header)) as View) { it.parent as? View }.first { it is RecyclerView } as RecyclerView
                (textView(page(), main.getString(header))!!.parent as View).performClick()
                // the section's rows come below the others
                await { list.scrollToPosition(list.adapter!!.itemCount - 1); textView(page(), name) != null }
                // The click goes to the list's direct child, which is the row.
                generateSequence(textView(page(), name) as View) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
            }
            val details = main.findViewById<Toolbar>(R.id.toolbar_details)
            fun edit() {
                // Waits until the details toolbar's menu offers the edit item before triggering
                // it.
                await { details.menu.findItem(R.id.action_edit) != null }
                details.menu.performIdentifierAction(R.id.action_edit, 0)
            }
            // the editor's list shows the contact; the renamed name turns Save on
            fun rename(editor: android.app.Activity, from: String, to: String) {
                val list = editor.findViewById<RecyclerView>(R.id.list)
                // A depth-first search for the first EditText whose text equals `from`. It returns
                // null when no such field exists, so after setText(to) it no longer finds that
                // field.
                fun input(v: View): EditText? = if (v is EditText) v.takeIf { it.text.toString() == from } else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { input(g.getChildAt(it)) } }
                // Waits until the editor's list shows the field with the old value.
                await { input(list) != null }
                input(list)!!.setText(to)
                // Save must already be enabled right after the new text is set, before it is
                // clicked.
                assertTrue(editor.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_ok).isEnabled)
                shadowOf(editor).clickMenuItem(R.id.action_ok)
            }

            open(R.string.contact_list_personal, "Carol Petrova")
            edit()
            val personal = Robolectric.buildActivity(PersonalContactEditActivity::class.java, shadowOf(main).nextStartedActivity).setup().visible().get()
            rename(personal, "Carol", "Caroline")
            await { alice.personal.any { firstName(it) == "Caroline" } }
            // The count stays at two and the id matches carolId, which shows the rename changed
            // the existing entry.
            assertEquals(2, alice.personal.size)
            assertEquals(carolId, alice.personal.first { firstName(it) == "Caroline" }["id"]!!.jsonPrimitive.content)
            // The editor closes itself after saving.
            assertTrue(personal.isFinishing)

            open(R.string.contact_list_addressbook_vpbx, "Support line")
            edit()
            val book = Robolectric.buildActivity(AddressBookContactEditActivity::class.java, shadowOf(main).nextStartedActivity).setup().visible().get()
            rename(book, "Support line", "Support desk")
            // The address book stored on the server under the key "100001".
            val contacts = backend.state.addressBook["100001"]!!
            await { contacts.any { it["name"]?.jsonPrimitive?.content == "Support desk" } }
            // The address book holds three entries after the rename.
            assertEquals(3, contacts.size)
            // the stand-in's answer closes the editor
            await { book.isFinishing }
        } finally {
            standIn.stop()
            backend.stop()
        }
    }
}
