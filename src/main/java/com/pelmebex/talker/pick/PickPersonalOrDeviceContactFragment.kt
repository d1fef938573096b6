/*
 * Shows a pickable list of personal and device contacts and passes the tapped contact's account
 * and name to the base class's doPick. configureContactList builds the RecyclerView and a
 * PersonalContactsAdapter backed by a PersonalContactsProviderImpl, then stores both in the
 * inherited fields. The adapter calls back into rvListener on clicks and on content changes.
 * Unlike the shared-contact picker, it applies no phone-count limit.
 */
package com.pelmebex.talker.pick

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.contacts.PersonalContactsAdapter
import com.gardeza.materialscrollbar.TouchScrollBar
import ellevio.db.PersonalContactsProviderImpl
import ellevio.messenger.PersonalContactViewModel
import ellevio.ui.elements.MaterialScrollBar
import ellevio.utils.SpacingItemDecoration
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class PickPersonalOrDeviceContactFragment : PickContactFragment() {
    companion object {
        fun newInstance(): PickPersonalOrDeviceContactFragment {
            return PickPersonalOrDeviceContactFragment()
        }
    }

    override val contentLayoutId: Int = R.layout.fragment_pick_contact

    /**
     * Long clicks are not consumed, and a null item is ignored.
     */
    private val rvListener = object : PersonalContactsAdapter.Listener {
        override fun onListItemClick(item: PersonalContactViewModel?, view: View?) {
            item?.let { doPick(it.account, it.name) }
        }

        override fun onListItemLongClick(item: PersonalContactViewModel?, view: View?): Boolean {
            return false
        }

        // Runs after each content change, so the empty-state view follows the current item count.
        // A null adapter leaves it GONE.
        override fun onListContentChanged(list: PersonalContactsAdapter) {
            rootView?.findViewById<View>(R.id.not_found)?.visibility =
                if (contactsAdapter?.getItemCount() == 0) View.VISIBLE else View.GONE
        }
    }

    override fun configureContactList() {
        // Without the list view, nothing is set up and the inherited fields remain unset.
        val contactList = rootView?.findViewById<RecyclerView>(R.id.contact_list) ?: return
        contactList.isNestedScrollingEnabled = false
        contactList.layoutManager = LinearLayoutManager(contactList.context).apply { setRecycleChildrenOnDetach(true) }
        contactList.itemAnimator = null
        // Passes the context and listener, a provider built with false and two injected
        // dependencies, one injected dependency, and null for the remaining slots.
        contactsAdapter = PersonalContactsAdapter(
            contactList.context,
            rvListener,
            PersonalContactsProviderImpl(
                contactList.context,
                false,
                injekt.get(),
                injekt.get(),
            ),
            null,
            null,
            injekt.get(),
            null,
            null,
        )
        contactList.adapter = contactsAdapter
        contactList.addItemDecoration(SpacingItemDecoration(contactList.context))
        // Requires R.id.scrollBar in the root view; the !! throws if it is missing.
        MaterialScrollBar.addTo(
            contactList,
            contactList.rootView.findViewById<TouchScrollBar>(R.id.scrollBar)!!,
            true,
            null
        )
        // Assigned last, after the adapter and scrollbar are attached.
        this.contactList = contactList
    }
}
