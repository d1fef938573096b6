/*
 * Keeps UI state (the selected section and tabs, hint flags, counters, keyboard heights and map
 * settings) as delegated properties of a Preferences subclass bound to SharedPreferenceNames.UI.
 * eraseAll resets only the section, the tab indices and two flags.
 */
package ellevio.config

import android.content.Context
import com.pelmebex.talker.main.NavigationItem

class UiPreferences(context: Context) : Preferences(context, SharedPreferenceNames.UI) {

    /**
     * Counters, the timestamp, keyboard heights, map settings and the other hint flags keep their
     * stored values.
     */
    override fun eraseAll() {
        selectedSection = NavigationItem.NAVIGATION_CHATS.id
        selectedRecentCallsTab = 0
        selectedWebchatsTab = 0
        selectedChatsTab = 0
        shouldShowSip403 = true
        showVpnNotice = true
    }

    var selectedSection by IntPreference(5)
    var selectedRecentCallsTab by IntPreference(0)
    var selectedWebchatsTab by IntPreference(0)
    var selectedChatsTab by IntPreference(0)

    var shouldShowExtraPermissions by BoolPreference(true)
    var shouldShowExtraHint  by BoolPreference(true)
    var shouldShowSip403 by BoolPreference(true)
    var shouldShowDndAlert by BoolPreference(true)
    var shouldRateApp by BoolPreference(true)

    var registrationTimestamp by LongPreference(0)
    var succeededCalls by LongPreference(0)

    /**
     * Both heights read 0 until a value is stored.
     */
    var keyboardLandscapeHeight by IntPreference(0)
    var keyboardPortraitHeight by IntPreference(0)

    var mapType by IntPreference(1)
    var mapZoom by FloatPreference(17f)

    var requestOverlayPermissionCount by IntPreference(0)
    var requestNotificationPermissionCount by IntPreference(0)

    var showVpnNotice by BoolPreference(false)
}
