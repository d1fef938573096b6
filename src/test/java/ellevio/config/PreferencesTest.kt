/*
 * Tests Preferences subclasses backed by SharedPreferences. UiPreferences values written by one
 * instance are read by a new one. eraseAll returns the navigation and notice flags to their
 * defaults but leaves the overlay-permission counter and the map zoom alone. Optional properties
 * delete their key when set to null, and eraseAll on the DEFAULT file throws
 * IllegalArgumentException.
 */
package ellevio.config

import android.app.Application
import android.content.Context
import com.pelmebex.talker.main.NavigationItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreferencesTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun uiSettingsAreKeptAcrossInstancesAndEraseResetsOnlyTheNavigation() {
        UiPreferences(context).apply {
            selectedSection = 2
            selectedChatsTab = 3
            shouldShowSip403 = false
            requestOverlayPermissionCount = 4
            mapZoom = 12.5f
        }

        // A new instance (as after a restart) reads what the first one stored.
        val restarted = UiPreferences(context)
        assertEquals(2, restarted.selectedSection)
        assertEquals(3, restarted.selectedChatsTab)
        assertEquals(4, restarted.requestOverlayPermissionCount)
        assertEquals(12.5f, restarted.mapZoom)

        // eraseAll is called on the instance that was read back, and a third instance then checks
        // what actually reached storage.
        restarted.eraseAll()
        val erased = UiPreferences(context)
        assertEquals(NavigationItem.NAVIGATION_CHATS.id, erased.selectedSection)
        assertEquals(0, erased.selectedChatsTab)
        assertTrue(erased.shouldShowSip403)
        assertTrue(erased.showVpnNotice)
        // Counters are not part of the erase.
        assertEquals(4, erased.requestOverlayPermissionCount)
        assertEquals(12.5f, erased.mapZoom)
    }

    /**
     * A new Optional is built for every read below, so a value can only come back through the
     * Runtime file.
     */
    private class Optional(context: Context) : Preferences(context, SharedPreferenceNames.Runtime) {
        var token: String? by OptStringPreference()
        var stamp: Long? by OptLongPreference()
    }

    @Test
    fun optionalValuesAreRemovedWhenSetToNullAndEraseIsRefusedForTheDefaultFile() {
        Optional(context).apply { token = "t"; stamp = 7L }
        assertEquals("t", Optional(context).token)
        assertEquals(7L, Optional(context).stamp)

        Optional(context).token = null
        assertNull(Optional(context).token)
        // Setting null removes the key from the file rather than storing an empty value.
        assertFalse(SharedPreferenceNames.Runtime.asSharedPreferences(context).contains("token"))

        val defaultFile = object : Preferences(context, SharedPreferenceNames.DEFAULT) {}
        // runCatching captures the thrown exception so that its type can be checked instead of
        // ending the test.
        assertTrue(runCatching { defaultFile.eraseAll() }.exceptionOrNull() is IllegalArgumentException)
    }
}
