/*
 * Shows the conferences list inside a navigation screen and sends its row clicks to dialogs, an
 * activity, the browser or the hosting activity. The view binding is created in onViewCreated and
 * cleared in onDestroyView, so getFragmentView works only between those two calls. Action rows are
 * told apart by their string resource id. Room rows and the rooms promo go through Delegate, which
 * the hosting activity must implement or those clicks do nothing. Search calls and the selected
 * room are passed on to the list adapter when it exists.
 */
package com.pelmebex.talker.main.master.conferences

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentConferencesBinding
import com.pelmebex.talker.main.NavigationFragment
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.main.details.conference.NewAudioConferenceActivity
import com.pelmebex.talker.main.details.videocalls.CreateLinkDialog
import com.pelmebex.talker.main.details.videocalls.UseLinkDialog
import com.pelmebex.talker.main.master.contacts.ContactViewModel

import ellevio.messenger.AuthStorage
import ellevio.singletons.Metrica
import ellevio.ui.Searchable
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.utils.showWhenResumed
import ellevio.utils.textFromClipboard
import ellevio.utils.openUrlWithBrowser

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ConferencesFragment : NavigationFragment(), Searchable {

    companion object {
        fun newInstance(): ConferencesFragment {
            return ConferencesFragment()
        }
    }

    // region Injected dependencies

    private val authStorage: AuthStorage = Injekt.get()

    // endregion

    // region View properties

    private var _fragmentView: FragmentConferencesBinding? = null

    /**
     * Throws outside the onViewCreated to onDestroyView window, so callers such as onItemsFiltered
     * must run only while the view exists.
     */
    private fun getFragmentView(): FragmentConferencesBinding = _fragmentView!!

    private val listener: ConferencesAdapter.Listener = object : ConferencesAdapter.Listener {
        override fun onActionClick(item: ConferenceActionViewModel, view: View?) {
            // A click that arrives after the fragment is detached has no context and is ignored.
            val context = context ?: return
            // A new action needs a matching branch here, because an unmatched id does nothing.
            when (item.action) {
                R.string.conferences_create_audio_conference -> {
                    // Creating an audio conference requires stored SIP credentials. Without them,
                    // an error alert naming the app is shown instead of the activity.
                    if (!authStorage.sipCredentials.hasCredentials()) {
                        val title = context.getString(R.string.error_no_sip_accounts_title)
                        val message = context.getString(R.string.error_no_sip_accounts_text, context.getString(R.string.app_name))
                        ServiceAlertDialog.show(context, title, message, -1, "")
                    } else {
                        val intent = Intent(context, NewAudioConferenceActivity::class.java)
                        startActivity(intent)
                    }
                }
                // Any open create-link or use-link dialog is dismissed first, so only one link
                // dialog is on screen. The lookups use the class-name tags that are given when
                // these dialogs are shown.
                R.string.conferences_create_link -> {
                    (childFragmentManager.findFragmentByTag(CreateLinkDialog::class.java.name) as? DialogFragment)?.dismissAllowingStateLoss()
                    (childFragmentManager.findFragmentByTag(UseLinkDialog::class.java.name) as? DialogFragment)?.dismissAllowingStateLoss()
                    val dialog = CreateLinkDialog()
                    dialog.showWhenResumed(lifecycle, childFragmentManager, dialog.javaClass.name)
                }
                R.string.conferences_use_link -> {
                    // A null clipboard becomes an empty string, so the use-link dialog still
                    // opens, with an empty link.
                    val link = context.textFromClipboard()
                        ?.toString()
                        .orEmpty()
                    showUseLink(link)
                }
            }
        }

        override fun onCreateRoomClick(view: View?) {
            // The callback rechecks the context and returns if the fragment has lost it. On error,
            // the plain rooms page opens. Otherwise the ticket is appended as auth_ticket with
            // redirect parameters that point to rooms.
            authStorage.getWebTicket { domain, ticket, error ->
                val context = context ?: return@getWebTicket
                if (error != null) {
                    openUrlWithBrowser(context, "$domain/conference/rooms/")
                } else {
                    openUrlWithBrowser(context, "$domain/?redirect_controller=conference&redirect_action=rooms&auth_ticket=$ticket")
                }
            }
            // Reported right after the ticket request is made, whether or not a page opens later.
            Metrica.reportEvent(Metrica.Events.CONFERENCES_ROOM_CREATE)
        }

        // Only the metric is recorded when the hosting activity does not implement Delegate.
        override fun onConnectRoomsClick(view: View?) {
            (activity as? Delegate)?.switchDetailsToEnableRoomsFragment()
            Metrica.reportEvent(Metrica.Events.CONFERENCES_ROOM_PROMO)
        }

        override fun onRoomClick(room: ContactViewModel, view: View?) {
            (activity as? Delegate)?.switchDetailsToRoom(room.account)
        }

        override fun onItemsFiltered(count: Int) {
            // For example, a count of 0 shows the not-found view and a count of 3 hides it.
            getFragmentView().notFound.visibility = if (count == 0) View.VISIBLE else View.GONE
        }
    }

    // endregion

    // region Selected room

    var selectedRoom: String? = null
        set(value) {
            // The value is kept even without a view, so onViewCreated can hand it to a new
            // adapter. An existing adapter is updated at once.
            field = value
            (_fragmentView?.tabConferences?.adapter as? ConferencesAdapter)?.selectedRoom = value
        }

    // endregion

    // region Fragment lifecycle

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _fragmentView = FragmentConferencesBinding.bind(view)
        // Setup list
        getFragmentView().tabConferences.apply {
            layoutManager = LinearLayoutManager(this@ConferencesFragment.context).apply {
                // Rows are returned to the recycled pool when the list is detached from the
                // window.
                recycleChildrenOnDetach = true
            }
            // With no item animator, adapter updates redraw rows without change animations.
            itemAnimator = null
            // Passes the current selectedRoom, so a room set before the view existed still reaches
            // the adapter.
            adapter = ConferencesAdapter(requireContext(), listener, selectedRoom)
        }
    }

    override fun onDestroyView() {
        // The adapter is detached from the RecyclerView before the binding reference is dropped.
        getFragmentView().tabConferences.adapter = null
        _fragmentView = null
        super.onDestroyView()
    }

    // endregion

    // region NavigationFragment lifecycle

    override val contentLayoutId: Int get() {
        return R.layout.fragment_conferences
    }

    /**
     * Applies the main toolbar setup, then sets the elevation and title, and clears any click
     * listener on the title view.
     */
    override fun configureToolbar(host: NavigationHost) {
        super.configureMainToolbar(host)
        ViewCompat.setElevation(host.mainToolbar, host.toolbarElevation)
        host.mainToolbar.setTitle(R.string.navigation_conferences)
        host.mainToolbar.titleView()?.setOnClickListener(null)
    }

    // endregion

    // region Search

    override fun onSearchOpen() {
        (getFragmentView().tabConferences.adapter as? Searchable)?.onSearchOpen()
    }

    /**
     * Search calls reach the adapter only if it implements Searchable; otherwise they are ignored.
     */
    override fun onSearchClose() {
        (getFragmentView().tabConferences.adapter as? Searchable)?.onSearchClose()
    }

    override fun onSearchQueryChange(query: String) {
        (getFragmentView().tabConferences.adapter as? Searchable)?.onSearchQueryChange(query)
    }

    // endregion

    fun showUseLink(url: String) {
        (childFragmentManager.findFragmentByTag(CreateLinkDialog::class.java.name) as? DialogFragment)?.dismissAllowingStateLoss()
        (childFragmentManager.findFragmentByTag(UseLinkDialog::class.java.name) as? DialogFragment)?.dismissAllowingStateLoss()
        // Replaces any open link dialog with a use-link dialog for url. The dialog is shown under
        // its class-name tag, which the dismiss lookups search for.
        val dialog = UseLinkDialog.new_(url)
        dialog.showWhenResumed(lifecycle, childFragmentManager, dialog.javaClass.name)
    }

    /**
     * Implemented by the hosting activity to switch the details pane. The room argument is the
     * account string of a room contact.
     */
    interface Delegate {
        fun switchDetailsToRoom(room: String)
        fun switchDetailsToEnableRoomsFragment()
    }
}
