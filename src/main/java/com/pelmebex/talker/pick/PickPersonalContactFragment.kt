/*
 * Shows a pickable list of shared contacts and hands the tapped contact's account and name to
 * doPick from the base PickContactFragment. The base class calls configureContactList once
 * rootView exists. That method reads the "pickedCanAdd" intent flag, builds the RecyclerView and
 * PickSharedContactAdapter, and stores both in the inherited fields. The click listener reads that
 * same flag. When the flag is set and a shared contact already has ten or more phones, it shows
 * PhonesCountExceededFragment instead of picking.
 */
package com.pelmebex.talker.pick

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.contacts.BaseContactListsAdapter
import com.gardeza.materialscrollbar.TouchScrollBar
import ellevio.ui.dialogs.logged
import ellevio.ui.elements.MaterialScrollBar
import ellevio.utils.SpacingItemDecoration
import ellevio.utils.createThemedYesNo
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class PickPersonalContactFragment : PickContactFragment() {
    companion object {
        fun newInstance(): PickPersonalContactFragment {
            return PickPersonalContactFragment()
        }
    }

    override val contentLayoutId: Int = R.layout.fragment_pick_contact
    /**
     * Set from the intent in configureContactList, so clicks before that call see false.
     */
    private var forPhoneAdding: Boolean = false

    private val rvListener = object : BaseContactListsAdapter.Listener {
        override fun onListItemClick(item: BaseContactListsAdapter.ViewModel?, view: View?) {
            item?.let {
                // The limit applies only when picking for phone adding and only to SHARED items.
                // For example, phonesCount 9 is picked, but 10 opens the dialog.
                if (forPhoneAdding &&
                    it.contactType == BaseContactListsAdapter.ViewModelContactType.SHARED &&
                    it.phonesCount >= 10
                ) {
                    // This return exits onListItemClick through the inline let, so doPick is
                    // skipped for an over-limit contact.
                    return PhonesCountExceededFragment().show(parentFragmentManager, "PhonesCountExceededFragment")
                }
                doPick(it.account, it.name)
            }
        }

        override fun onListItemLongClick(item: BaseContactListsAdapter.ViewModel?, view: View?): Boolean {
            return false
        }

        override fun onItemsChanged() {
            // A null adapter makes the comparison false, so the empty-state view stays GONE until
            // an adapter reports zero items.
            rootView?.findViewById<View>(R.id.not_found)?.visibility =
                if (contactsAdapter?.getItemCount() == 0) View.VISIBLE else View.GONE
        }
    }

    override fun configureContactList() {
        // A missing activity, intent, extras or key all fall back to false.
        forPhoneAdding = activity?.intent?.extras?.getBoolean("pickedCanAdd") ?: false

        // Without the list view, nothing is configured and the inherited contactList and
        // contactsAdapter stay unset.
        val contactList = rootView?.findViewById<RecyclerView>(R.id.contact_list) ?: return
        contactList.isNestedScrollingEnabled = false
        // Recycles children on detach so rows go back to the pool when the list leaves the window.
        contactList.layoutManager = LinearLayoutManager(contactList.context).apply { setRecycleChildrenOnDetach(true) }
        contactList.itemAnimator = null
        contactsAdapter = PickSharedContactAdapter(
            contactList.context,
            rvListener,
            injekt.get(),
            injekt.get()
        )
        contactList.adapter = contactsAdapter
        contactList.addItemDecoration(SpacingItemDecoration(contactList.context))
        MaterialScrollBar.addTo(
            contactList,
            contactList.rootView.findViewById<TouchScrollBar>(R.id.scrollBar)!!,
            true,
            null
        )
        // Published only after the adapter and decorations are attached.
        this.contactList = contactList
    }

    /**
     * Dismiss-only notice, shown by the click listener when the phone limit is hit.
     */
    class PhonesCountExceededFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val activity = requireActivity()
            return AlertDialog.Builder(activity)
                .logged
                .setTitle(R.string.numpad_menu_add_to_existing)
                .setMessage(R.string.numpad_save_shared_limit)
                .setPositiveButton(R.string.btn_ok) { dialog, _ -> dialog.dismiss() }
                .createThemedYesNo()
        }
    }
}
