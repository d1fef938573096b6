/*
 * Drives the dial pad under Robolectric from a typed number to the contact editor. The test types
 * a number and opens the add-contact button's menu, where it picks the edit-contact item. It then
 * finds the PickContactActivity request among the started intents, builds that activity from the
 * request and taps Carol in it. The main activity and the picker are built separately, so the
 * picker's result is handed to the main activity's result registry by hand. The next started
 * intent is then checked and launched as the editor. The backend and standIn are started before
 * the try and stopped in finally, so a failed assertion still stops both.
 */
package com.pelmebex.talker.pick

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.contact.editors.PersonalContactEditActivity
import com.pelmebex.talker.main.master.calls.DialpadFragment
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The dial pad's add-contact button, "add to an existing contact": the contact picker hands the
 * picked contact back, and the dial pad opens that contact's editor with the typed number to add.
 */
@RunWith(RobolectricTestRunner::class)
class AddToExistingContactTest {
    /**
     * Flattens a view tree depth first, the view itself before its children's subtrees in child
     * order; a view that is not a ViewGroup yields only itself. It is used to find a dialog's
     * AdapterView without knowing the dialog's layout.
     */
    private fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun aTypedNumberIsAddedToThePickedContact() {
        // The seeded state must include Carol Petrova, whom the picker has to list and whose name
        // is asserted at the end.
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            // The second item of the bottom navigation opens the dial pad; the click goes to that
            // item's icon view.
            main.findViewById<ViewGroup>(R.id.main_bottom_navigation).getChildAt(1).findViewById<View>(R.id.icon).performClick()
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content)
            // Waits for the fragment to be resumed, not only attached, so requireView below has a
            // view to return.
            await { page() is DialpadFragment && page()!!.isResumed }
            val view = page()!!.requireView()
            view.findViewById<EditText>(R.id.number_input).setText("+79990000055")
            // Polled until shown, so the click does not land on a button that is still hidden.
            await { view.findViewById<View>(R.id.add_contact_button).isShown }
            view.findViewById<View>(R.id.add_contact_button).performClick()
            // The menu dialog can show before its list is filled, so the wait holds out for an
            // AdapterView with at least one item.
            await { ShadowDialog.getLatestDialog()?.isShowing == true && all(ShadowDialog.getLatestDialog().window!!.decorView).any { it is AdapterView<*> && it.count > 0 } }
            val items = all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<AdapterView<*>>().first { it.count > 0 }
            // The item is matched by its title rather than its position; first throws if no title
            // matches.
            val add = (0 until items.count).first { (items.getItemAtPosition(it) as android.view.MenuItem).title == main.getString(R.string.menu_item_edit_contact) }
            items.performItemClick(items.getChildAt(add), add, items.getItemIdAtPosition(add))

            var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
            await {
                // generateSequence drains the started intents one by one, and any that do not
                // target the picker are consumed and dropped. The elvis keeps a request that was
                // already found, so a later poll does not drain past it.
                request = request ?: generateSequence { shadowOf(main).nextStartedActivityForResult }
                    .firstOrNull { it.intent.component?.className == PickContactActivity::class.java.name }
                request != null
            }
            // The picker is built from the recorded intent, so it gets the same extras the dial
            // pad sent.
            val picker = Robolectric.buildActivity(PickContactActivity::class.java, request!!.intent).setup().get()
            val list = picker.findViewById<RecyclerView>(R.id.contact_list)
            fun row(name: String) = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).any { t -> t.contains(name) } }
            await { row("Carol") != null }
            // As in ContactPickersTest, the rows take one tap a second, so two seconds are let
            // pass before the click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            row("Carol")!!.performClick()
            assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
            assertTrue(picker.isFinishing)
            // The result goes back under the original request code, and the idle that follows runs
            // the registered callback, which starts the editor.
            main.activityResultRegistry.dispatchResult(request!!.requestCode, Activity.RESULT_OK, shadowOf(picker).resultIntent)
            shadowOf(Looper.getMainLooper()).idle()

            // Drains the started intents up to the editor's; first throws if the editor was never
            // started.
            val edit = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == PersonalContactEditActivity::class.java.name }
            // the editor of the picked contact, with the typed number to add
            assertEquals(shadowOf(picker).resultIntent.getStringExtra(PickContactActivity.ARG_ACCOUNT), edit.getStringExtra("currentAccount"))
            // Non-digits are stripped before the check, so formatting in newData is ignored; for
            // example "+7 999 000-00-55" becomes 79990000055.
            assertTrue(edit.getStringExtra("newData")!!.replace(Regex("[^0-9]"), "").contains("79990000055"))
            // the editor shows the contact's fields, the typed number among its phones
            val editor = Robolectric.buildActivity(PersonalContactEditActivity::class.java, edit).setup().visible().get()
            // Text of every EditText in the editor's list, however deeply it is nested in the
            // rows.
            fun inputs() = all(editor.findViewById(R.id.list)).filterIsInstance<EditText>().map { it.text.toString() }
            await { "Carol" in inputs() }
            // the added number's row is further down the list
            await { editor.findViewById<RecyclerView>(R.id.list).scrollBy(0, 50); inputs().any { it.replace(Regex("[^0-9]"), "").endsWith("9990000055") } }
            // The full name is joined from the picker's first-name and last-name extras.
            assertEquals("Carol Petrova", shadowOf(picker).resultIntent.let { it.getStringExtra(PickContactActivity.ARG_FIRST_NAME) + " " + it.getStringExtra(PickContactActivity.ARG_LAST_NAME) })
        } finally {
            // In finally, so both are stopped even when an assertion fails.
            standIn.stop()
            backend.stop()
        }
    }
}
