/*
 * Shows one details screen, such as a contact, room, dialpad, or call or video-session details, in
 * its own activity with a single visible pane. Callers use the companion helpers, which put a
 * DialogItem name and an optional argument bundle into the intent. onCreate parses the item,
 * closes the activity if the item is invalid or the user is not authorized, and builds the
 * matching fragment from the bundle. It then configures the layout and navigates to an empty
 * master plus that fragment. Back presses go to the fragments first and finish the activity only
 * when they are not consumed.
 */
package com.pelmebex.talker.main

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.findFragment
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.EmptyFragment
import com.pelmebex.talker.main.details.call.CallDetailsFragment
import com.pelmebex.talker.main.details.conference.RoomViewFragment
import com.pelmebex.talker.main.details.contact.AddressBookContactViewFragment
import com.pelmebex.talker.main.details.contact.MessageContactViewFragment
import com.pelmebex.talker.main.details.contact.PersonalContactViewFragment
import com.pelmebex.talker.main.details.contact.RosterContactViewFragment
import com.pelmebex.talker.main.details.contact.WebchatContactViewFragment
import com.pelmebex.talker.main.details.session.VideoSessionDetailsFragment
import com.pelmebex.talker.main.master.calls.DialpadFragment
import ellevio.config.BuildType
import ellevio.messenger.AuthStorage
import ellevio.messenger.CallItem
import ellevio.messenger.CallMessage
import ellevio.messenger.Message
import ellevio.messenger.Statistics
import ellevio.messenger.VideoSessionMessage
import ellevio.singletons.Log
import ellevio.ui.elements.Toolbar
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.OnBackPressedListener
import ellevio.utils.addOnBackPressed
import ellevio.utils.getFragmentActivity
import ellevio.utils.hideKeyboard
import ellevio.utils.isTablet
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class DetailsDialogActivity : AppCompatActivity(), MasterDetailsActivity {
    private val navigation = NavigationHost()
    private var emptyMasterFragment = EmptyFragment()
    private val authStorage: AuthStorage = injekt.get()
    private val statistics: Statistics = injekt.get()

    override val mainToolbar: Toolbar get() = navigation.mainToolbar
    override val detailsToolbar: Toolbar get() = navigation.detailsToolbar
    /**
     * The getter reports the toolbar view's real visibility. The setter returns early when the
     * stored flag already matches the new value.
     */
    override var detailsToolbarVisible: Boolean = false
        get() = detailsToolbar.visibility == View.VISIBLE
        set(value) {
            if (field == value) return
            field = value
            detailsToolbar.visibility = if (value) View.VISIBLE else View.GONE
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val item = try {
            // A missing extra becomes an empty name that matches no constant. valueOf throws, the
            // catch yields null, and the activity finishes.
            DialogItem.valueOf(intent.getStringExtra(ARG_ITEM) ?: "")
        } catch (e: Exception) {
            Log.w(DialogItem::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
            null
        }

        if (item == null) {
            finish()
            return
        }

        // Checked before any layout or fragment is created, so an unauthorized launch shows
        // nothing.
        if (!authStorage.isAuthorized) {
            finish()
            return
        }

        val params = intent.getBundleExtra(ARG_PARAMS)

        val fragment: NavigationFragment = when (item) {
            DialogItem.WEBCHAT -> WebchatContactViewFragment.newInstance(params)
            DialogItem.AB -> AddressBookContactViewFragment.newInstance(params)
            DialogItem.ROOM -> RoomViewFragment.newInstance(params)
            DialogItem.DIALPAD -> {
                // For the dialpad, the soft keyboard starts hidden and the window is not resized
                // when input appears.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                DialpadFragment.newInstance(params)
            }
            DialogItem.MESSAGE_CONTACT -> MessageContactViewFragment.newInstance(params)
            DialogItem.PERSONAL_CONTACT -> PersonalContactViewFragment.newInstance(params)
            DialogItem.ROSTER_CONTACT -> RosterContactViewFragment.newInstance(params)
            DialogItem.CALL_DETAILS -> {
                // The message is parsed only to choose the fragment class; the fragment itself
                // receives the whole params bundle.
                val message = try {
                    Message.fromJson(params?.getString("message") ?: "")
                } catch (e: Exception) {
                    Log.w(Message::class.java.name, e)
                    BuildType.devFeatures.logs.showValidationExceptions
                    null
                }

                when(message) {
                    is CallMessage -> CallDetailsFragment.newInstance(params)
                    is VideoSessionMessage -> VideoSessionDetailsFragment.newInstance(params)
                    else -> {
                        // An unparsable message, or any message that is neither a call nor a video
                        // session, closes the activity before the content view is set.
                        finish()
                        return
                    }
                }
            }
        }

        // The result stays cancelled unless a fragment sets another result.
        setResult(RESULT_CANCELED)
        setContentView(R.layout.activity_main2)
        addOnBackPressed { backPressed() }

        val leftPane = findViewById<View>(R.id.leftPane)
        // The master pane is hidden and holds only an empty fragment, so the chosen fragment fills
        // the visible area.
        leftPane.visibility = View.GONE
        val rightPane = findViewById<View>(R.id.rightPane)
        navigation.configure(this, leftPane, rightPane, false)

        adjustActivityInsets(
            statusBarStyle = StatusStyle.dark,
            topBound = navigation.detailsToolbar,
            navigationBarStyle = NavigationStyle.transparent,
        )

        // Fullscreen is true in landscape on any device, and in either orientation on a
        // non-tablet. A tablet in portrait is the only case that is not fullscreen.
        val fullscreen = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                !isTablet(this)
        navigation.mainToolbar.hasActionModeOverlay = fullscreen
        navigation.detailsToolbar.hasActionModeOverlay = fullscreen

        if (item == DialogItem.DIALPAD) statistics.reportScreenOpenEvent(Statistics.ScreenType.DIALPAD)
        navigation.navigate(
            left = emptyMasterFragment,
            right = fragment
        )
    }

    /**
     * The authorization check repeats on every resume, so the screen closes if the session ended
     * while it was in the background.
     */
    override fun onResume() {
        super.onResume()

        if (!authStorage.isAuthorized) {
            finish()
            return
        }
    }

    private fun backPressed() {
        // The details fragment is asked first. The main fragment is used only when the details
        // fragment is not an OnBackPressedListener. A true return means the press was consumed.
        val last = navigation.detailsFragment as? OnBackPressedListener ?: navigation.mainFragment as? OnBackPressedListener
        if (last != null && last.onBackPressed(false)) return
        closeDetails()
    }

    override fun closeDetails() {
        navigation.mainToolbar.hideKeyboard()
        finish()
    }

    companion object {
        private const val ARG_ITEM = "item"
        private const val ARG_PARAMS = "item_arguments"

        /**
         * The item is always CALL_DETAILS, matching onCreate's parsing branch. For any other
         * message type, nothing is started.
         */
        fun showCall(fragment: Fragment, call: CallItem) {
            val intent = Intent(fragment.context, DetailsDialogActivity::class.java)
            intent.putExtra(ARG_ITEM, DialogItem.CALL_DETAILS.name)
            val params = when(val message = call.message) {
                is CallMessage -> CallDetailsFragment.newBundle(message)
                is VideoSessionMessage -> VideoSessionDetailsFragment.newBundle(message)
                else -> return
            }
            intent.putExtra(ARG_PARAMS, params)
            fragment.startActivity(intent)
        }

        fun show(fragment: NavigationFragment, item: DialogItem, arguments: Bundle?) {
            val intent = Intent(fragment.context, DetailsDialogActivity::class.java)
            intent.putExtra(ARG_ITEM, item.name)

            // With no arguments, no params extra is added, and onCreate passes null to the
            // fragment factory.
            arguments?.let {
                intent.putExtra(ARG_PARAMS, arguments)
            }

            fragment.startActivity(intent)
        }

        fun show(activity: Activity, item: DialogItem, arguments: Bundle?) {
            val intent = Intent(activity, DetailsDialogActivity::class.java)
            intent.putExtra(ARG_ITEM, item.name)

            arguments?.let {
                intent.putExtra(ARG_PARAMS, arguments)
            }

            activity.startActivity(intent)
        }

        /**
         * Prefers the fragment that hosts the view. findFragment throws when there is none, and
         * the catch falls back to the activity from the view's context. If neither is found,
         * nothing opens.
         */
        fun show(view: View, item: DialogItem, arguments: Bundle?) {
            val fragment = try {
                view.findFragment<NavigationFragment>()
            } catch (e: Exception) {
                Log.w(NavigationFragment::class.java.name, e)
                BuildType.devFeatures.logs.showValidationExceptions
                null
            }
            if (fragment != null) return show(fragment, item, arguments)
            getFragmentActivity(view.context)?.let { show(it, item, arguments) }
        }
    }
}
