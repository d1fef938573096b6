/*
 * Shows a three-row picker for where a new contact should be created (VPBX address book, the
 * shared list, or the phone) and hands the choice to a Listener. onCreateDialog builds the rows
 * and keeps the adapter in itemsAdapter. While the fragment is resumed, a connectivity listener
 * updates that adapter: the VPBX row is enabled only when the device is connected, a VPBX source
 * exists and the profile may create address book entries. A click dismisses the dialog and calls
 * the Listener on the parent fragment or, if there is none, on the activity.
 */
package com.pelmebex.talker.pick

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.contacts.device.checkABSources
import ellevio.mango.AddressBook.AB
import ellevio.mango.AddressBook.ABSourceType
import ellevio.mango.AddressBook.MangoAddressBook
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.Profile
import ellevio.singletons.Metrica
import ellevio.ui.adapters.TwoLineItemsAdapter
import ellevio.utils.showWhenResumed
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ContactBookPickDialog : DialogFragment() {



    companion object {
        /**
         * Showing it through the fragment's childFragmentManager makes that fragment the dialog's
         * parentFragment, which is the first place the click handler looks for a Listener.
         */
        fun show(fragment: Fragment) {
            ContactBookPickDialog().showWhenResumed(
                fragment.lifecycle,
                fragment.childFragmentManager,
                ContactBookPickDialog::class.java.name
            )
        }

        /**
         * Here parentFragment is null, so the click handler falls back to the activity as the
         * Listener.
         */
        fun show(activity: AppCompatActivity) {
            ContactBookPickDialog().showWhenResumed(
                activity.lifecycle,
                activity.supportFragmentManager,
                ContactBookPickDialog::class.java.name
            )
        }
    }

    /**
     * Has one callback per dialog row; the host fragment or activity implements it.
     */
    interface Listener {
        fun onCreateDeviceContact()
        fun onCreateVpbxContact(sourceId: AB.SourceId)
        fun onCreateSharedContact()
    }

    /**
     * Null until onCreateDialog runs, so connectivity updates that arrive earlier only change
     * isVpbxAvailable.
     */
    private var itemsAdapter: TwoLineItemsAdapter? = null

    private val profile: Profile = Injekt.get()

    /**
     * Starts true, so the row begins enabled; the onResume call to the listener then sets the real
     * value.
     */
    private var isVpbxAvailable = true
    private val mangoAddressBook: MangoAddressBook = Injekt.get()

    // First available address book source of the VPBX type, if any
    private val mangoOfficeSource = mangoAddressBook.availableSources.values.firstOrNull {
        it.sourceId.type == ABSourceType.VPBX.value
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()

        // Each pair is a row title and its visibility caption; the list order fixes the row
        // positions that `which` indexes.
        val options = mutableListOf<Pair<Int, Int>>()

        checkABSources()

        options += R.string.contact_list_addressbook_add_to_vpbx to R.string.contact_list_addressbook_visible_all
        options += R.string.contact_list_addressbook_add_to_mtalker to R.string.contact_list_addressbook_visible_you
        options += R.string.contact_list_addressbook_add_to_phone to R.string.contact_list_addressbook_visible_you

        val titles = options.map { it.first }.toTypedArray()
        val visible = options.map { it.second }.toTypedArray()

        val itemsAdapter = TwoLineItemsAdapter(context, titles, visible)

        // The enabled map is keyed by title resource id, not by row position, so the rows can be
        // reordered without breaking it.
        itemsAdapter.enabled.put(R.string.contact_list_addressbook_add_to_vpbx, isVpbxAvailable)
        itemsAdapter.enabled.put(R.string.contact_list_addressbook_add_to_mtalker, true)
        itemsAdapter.enabled.put(R.string.contact_list_addressbook_add_to_phone, true)

        this.itemsAdapter = itemsAdapter

        return AlertDialog.Builder(context)
            .setTitle(R.string.contact_list_addressbook_add_title)
            .setAdapter(itemsAdapter) { dialog, which ->
                Metrica.reportEvent(Metrica.Events.CREATE_CONTACT)
                dialog.dismiss()
                // If neither the parent fragment nor the activity implements Listener, the click
                // only reports the metric and closes the dialog.
                var listener: Listener? =
                    parentFragment as? Listener
                if (listener == null) {
                    listener = activity as? Listener
                }
                listener?.run {
                    // This dispatches on the clicked row's title: for example, which = 2 gives
                    // add_to_phone, which calls onCreateDeviceContact.
                    when (options[which].first) {
                        R.string.contact_list_addressbook_add_to_phone -> {
                            onCreateDeviceContact()
                        }
                        R.string.contact_list_addressbook_add_to_vpbx -> {
                            // With no VPBX source, return@setAdapter leaves the click lambda
                            // without calling the Listener.
                            onCreateVpbxContact(mangoOfficeSource?.sourceId ?: return@setAdapter)
                        }
                        R.string.contact_list_addressbook_add_to_mtalker -> {
                            onCreateSharedContact()
                        }
                    }
                }
            }.create()
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered only from onResume to onPause, so a paused dialog gets no row
        // updates.
        connectivityMonitor.addListener(connectivityMonitorListener)
        // Calling it once here syncs the row with the current state instead of waiting for the
        // next connectivity change.
        connectivityMonitorListener.onConnectivityStateChanged(connectivityMonitor.isConnected())
    }

    override fun onPause() {
        super.onPause()
        connectivityMonitor.removeListener(connectivityMonitorListener)
    }

    private val connectivityMonitor: ConnectivityMonitor = Injekt.get()
    private val connectivityMonitorListener = object : ConnectivityMonitor.Listener {
        override fun onConnectivityStateChanged(connected: Boolean) {
            // The connected argument is ignored and the monitor is queried again; all three
            // conditions must hold to enable the row.
            isVpbxAvailable = connectivityMonitor.isConnected() && mangoOfficeSource?.sourceId != null &&
                    profile.permissions.addressbookCanCreate
            itemsAdapter?.enabled?.put(R.string.contact_list_addressbook_add_to_vpbx, isVpbxAvailable)
            // This redraw makes the list show the VPBX row's new enabled state.
            itemsAdapter?.notifyDataSetChanged()
        }
    }
}
