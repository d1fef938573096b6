/*
 * Starts PlacePickActivity and PlaceViewActivity under Robolectric, with the app pointed at a
 * started stubserver.BackendServer that withBackend stops after each test. The picker tests either
 * type into the search field or wait for the nearby list, then read place names off the
 * RecyclerView's bound children. They click a row and decode the activity's "selected_place"
 * result extra with the app's json as a JsonPlace. The viewer test builds a GeolocationMessage
 * whose payload is the encoded place and checks the shown title. It then checks that an intent
 * without a message finishes the screen.
 */
package ellevio.geo

import android.app.Activity
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.messenger.GeolocationMessage
import ellevio.messenger.MsgFlags
import ellevio.serialization.json
import kotlinx.serialization.encodeToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The place screens as the chat starts them: the picker searches the place service and returns a place; the viewer shows one. */
@RunWith(RobolectricTestRunner::class)
class PlaceScreensTest {
    /**
     * This is a getter, so each use asks Robolectric for the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The backend is started and pointed at before block runs and is stopped in finally even when
     * an assertion fails. block's value is returned, which lets each test body be an expression.
     */
    private fun <T> withBackend(block: () -> T): T {
        val backend = stubserver.BackendServer().seed().start()
        backend.pointApp(app)
        try {
            return block()
        } finally {
            backend.stop()
        }
    }

    @Test
    fun pickScreenSearchesAndReturnsPickedPlace() = withBackend {
        val activity = Robolectric.buildActivity(PlacePickActivity::class.java, PlacePickActivity.intent(app)).setup().get()
        val search = activity.findViewById<EditText>(R.id.place_autocomplete_search_input)
        val list = activity.findViewById<RecyclerView>(R.id.places_list)
        search.requestFocus()
        search.setText("coffee")
        // Collects the names of the bound children that hold a place_name view, skipping rows
        // without one.
        fun names() = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.place_name)?.text?.toString() }
        await { names().isNotEmpty() }
        // only the place whose name or address holds the typed word
        assertEquals(listOf("Coffee House"), names())

        // a found place is selected first, then picked from the selection row
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.place_name) != null }.performClick()
        // The first click only selects the place, and the title row shows it before anything is
        // returned.
        assertEquals("Coffee House", activity.findViewById<TextView>(R.id.place_title).text.toString())
        activity.findViewById<android.view.View>(R.id.selected_place).performClick()

        // Clicking the selection row finishes the activity with RESULT_OK.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // read as the chat's attachment picker reads it
        val place = json.decodeFromString<JsonPlace?>(shadowOf(activity).resultIntent.extras!!.getString("selected_place")!!)!!
        assertEquals("Coffee House", place.name)
        assertEquals("Tverskaya St, 3, Moscow", place.address)
        // The place's target is compared as a LatLng built from the same latitude and longitude.
        assertEquals(LatLng(55.7579, 37.6122), place.target)
    }

    @Test
    fun keyboardSearchKeySearchesAtOnce() = withBackend {
        val activity = Robolectric.buildActivity(PlacePickActivity::class.java, PlacePickActivity.intent(app)).setup().get()
        val search = activity.findViewById<EditText>(R.id.place_autocomplete_search_input)
        val list = activity.findViewById<RecyclerView>(R.id.places_list)
        search.requestFocus()
        search.setText("coffee")
        // the soft keyboard's search key, which comes without a key event; the clock stands, so the typing delay never ends
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        fun names() = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.place_name)?.text?.toString() }
        // Polls by hand with idle(), which runs only the tasks already due without moving the
        // clock, so only the search started by the search key can fill the list.
        val until = System.currentTimeMillis() + 10_000
        while (names().isEmpty() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The result is the same single match as in the typing test.
        assertEquals(listOf("Coffee House"), names())
    }

    @Test
    fun pickScreenListsNearbyPlacesAndPicksOneAtOnce() = withBackend {
        val activity = Robolectric.buildActivity(PlacePickActivity::class.java, PlacePickActivity.intent(app)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.places_list)
        val rows = { (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.place_name) != null } }
        // Nothing is typed, so the list fills with nearby places.
        await { rows().isNotEmpty() }
        // The seeded backend is expected to answer with four nearby places.
        assertEquals(4, rows().size)
        // The name is read before the click so it can be compared with the returned place.
        val first = rows()[0].findViewById<TextView>(R.id.place_name).text.toString()
        // a nearby place is picked without a selection step
        rows()[0].performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // This time the extra is read with getStringExtra, under the same key.
        assertEquals(first, json.decodeFromString<JsonPlace?>(shadowOf(activity).resultIntent.getStringExtra("selected_place")!!)!!.name)
    }

    @Test
    fun viewScreenShowsPlaceOfMessage() = withBackend {
        // The payload is the JSON of a Payload built from name, address, latitude and longitude.
        val payload = json.encodeToString(GeolocationMessage.Payload("Coffee House", "Tverskaya St, 3, Moscow", 55.7579, 37.6122))
        val message = GeolocationMessage(1L, null, 0L, "bob", "bob", payload, MsgFlags(), null, null, null)
        val activity = Robolectric.buildActivity(PlaceViewActivity::class.java, PlaceViewActivity.intentDistanceTo(app, message)).setup().get()
        assertFalse(activity.isFinishing)
        // The title shows the address followed by the name in parentheses.
        assertEquals("Tverskaya St, 3, Moscow (Coffee House)", activity.findViewById<TextView>(R.id.placeName).text.toString())

        // an intent without a place message closes the screen
        val empty = Robolectric.buildActivity(PlaceViewActivity::class.java, android.content.Intent(app, PlaceViewActivity::class.java)).setup().get()
        assertTrue(empty.isFinishing)
    }
}
