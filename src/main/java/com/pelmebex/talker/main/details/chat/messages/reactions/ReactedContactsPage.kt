/*
 * Shows a scrollable list of the accounts handed to this page, with each account's display name
 * and avatar taken from the vcard storage. onViewCreated builds the contact list once, putting the
 * user's own account first and sorting the rest by name, then configureContactList attaches an
 * adapter that reads it. Each row holder binds its avatar through the Avatars service when bound
 * or attached to the window, and releases it on detach, holding at most one binding handle at a
 * time. Rows with an empty account show a shimmer placeholder, and tapping a row of another
 * contact opens that contact's details dialog.
 */
package com.pelmebex.talker.main.details.chat.messages.reactions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ReactedContactsPageBinding
import com.pelmebex.talker.main.DetailsDialogActivity
import com.pelmebex.talker.main.DialogItem
import com.pelmebex.talker.main.details.contact.RosterContactViewFragment
import io.supercharge.shimmerlayout.ShimmerLayout
import ellevio.api.myAccount
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.FullName
import ellevio.messenger.VcardStorage
import ellevio.settings
import ellevio.ui.elements.MaterialScrollBar
import ellevio.utils.setOnClickOnceListener
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class ReactedContactsPage: Fragment() {
    /**
     * One row: the account id, the name to show, and the avatar URI passed on to the avatar
     * binder.
     */
    class Contact(val account: String, val name: FullName, val avatar: String)

    /**
     * Non-null only between onCreateView and onDestroyView, so the destroyed view hierarchy is not
     * kept alive; configureContactList skips its work while this is null.
     */
    private var _fragmentView: ReactedContactsPageBinding? = null
    private val vcards: VcardStorage = injekt.get()
    private val avatars: Avatars = injekt.get()
    /**
     * Read by the adapter; stays empty until onViewCreated fills it.
     */
    private var items: List<Contact> = emptyList<Contact>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        _fragmentView = ReactedContactsPageBinding.inflate(inflater, container, false)

        return _fragmentView?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val sortByFirstName = settings.sortByFirstName
        // Without arguments the page simply shows an empty list.
        val accounts = arguments?.getStringArray(ARG_ITEMS) ?: emptyArray()
        items = accounts.map {
            val vcard = vcards.vcard(it)
            // The user's own account is labelled with the localized "you" string instead of its
            // vcard name.
            val name = if(it == myAccount) FullName(view.context.getString(R.string.chat_list_you)) else vcard.displayName
            val avatar = vcard.avatarUri
            Contact(it, name, avatar)
        }.sortedWith { c1, c2 ->
            // Own account goes first, the rest is sorted by name
            when {
                // Example: accounts [bob, me, alice] with me as own account sort to [me, alice,
                // bob], comparing names with the sortByFirstName setting.
                c1.account == myAccount -> -1
                c2.account == myAccount -> 1
                else -> c1.name.compareTo(c2.name, sortByFirstName)
            }
        }

        configureContactList()
    }

    override fun onDestroyView() {
        _fragmentView = null

        super.onDestroyView()
    }

    private fun configureContactList() {
        val binding = _fragmentView ?: return
        binding.contactList.layoutManager = LinearLayoutManager(binding.contactList.context).apply {
            // Rows are handed back to the recycler pool when the list is detached from the window.
            recycleChildrenOnDetach = true
        }
        binding.contactList.itemAnimator = null
        binding.contactList.isNestedScrollingEnabled = false

        binding.contactList.adapter = ContactsAdapter()

        MaterialScrollBar.addTo(binding.contactList, binding.scrollBar, false, null)
    }

    private inner class ContactsAdapter: RecyclerView.Adapter<ContactViewHolder>() {
        /**
         * Every row uses the same layout, so there is a single view type.
         */
        override fun getItemViewType(position: Int): Int {
            return 0
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.view_reaction_contact_item, parent, false)
            return ContactViewHolder(view)
        }

        override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
            holder.bind(items[position])
        }

        /**
         * Attach and detach are paired so that an off-screen row holds no avatar binding and picks
         * one up again when it comes back.
         */
        override fun onViewAttachedToWindow(holder: ContactViewHolder) {
            holder.attach()
        }

        override fun onViewDetachedFromWindow(holder: ContactViewHolder) {
            holder.detach()
        }
    }

    inner class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar = itemView.findViewById<ImageView>(R.id.avatar)
        private val name = itemView.findViewById<TextView>(R.id.name)
        private val nameStub = itemView.findViewById<View>(R.id.nameStub)
        private val avatarStub = itemView.findViewById<View>(R.id.avatarStub)
        private val shimmer = itemView.findViewById<ShimmerLayout>(R.id.shimmerView)

        var item: Contact? = null
        /**
         * -1 means no avatar binding is currently held.
         */
        private var avatarBinding: Long = -1

        init {
            itemView.setOnClickOnceListener {
                val item = this.item ?: return@setOnClickOnceListener
                // Placeholder rows and the user's own row ignore taps.
                if (item.account.isEmpty()) return@setOnClickOnceListener
                if(item.account != myAccount)
                    DetailsDialogActivity.show(itemView, DialogItem.ROSTER_CONTACT, RosterContactViewFragment.newBundle(item.account, null))
            }
        }

        /**
         * The real views and their stubs always have opposite visibility, and the animation runs
         * only while the stubs are shown.
         */
        private fun setShimmer(visible: Boolean) {
            avatar.visibility = if (visible) View.GONE else View.VISIBLE
            name.visibility = if (visible) View.GONE else View.VISIBLE
            avatarStub.visibility = if (!visible) View.GONE else View.VISIBLE
            nameStub.visibility = if (!visible) View.GONE else View.VISIBLE

            if(visible)
                shimmer.startShimmerAnimation()
            else
                shimmer.stopShimmerAnimation()
        }

        /**
         * Returns null when no item is bound and Unit otherwise; the adapter ignores this value.
         */
        fun attach(): Unit? {
            val item = this.item ?: return null
            // An empty account marks a placeholder row
            if (item.account.isEmpty())
                setShimmer(true)
            // Binds the avatar again because detach released it.
            bindAvatar(item)
            return Unit
        }

        fun detach() {
            unbindAvatar()
            setShimmer(false)
        }

        fun bind(item: Contact?) {
            this.item = item

            // A null item releases the avatar but leaves the old name text in place.
            if (item == null) {
                unbindAvatar()
                return
            }

            setShimmer(item.account.isEmpty())

            name.text = item.name.toString()

            bindAvatar(item)
        }

        private fun bindAvatar(item: Contact) {
            // Releasing first keeps a recycled holder from keeping the handle of the contact it
            // showed before.
            unbindAvatar()

            avatarBinding = avatars.bindAvatarToView(item.account, AvatarType.CONTACT, AvatarSize.ROSTER_LIST, avatar, item.avatar, item.name)
        }

        private fun unbindAvatar() {
            if (avatarBinding != -1L) {
                avatars.unbindAvatar(avatarBinding)
                avatarBinding = -1
            }

            // Cleared so that a reused row never briefly shows the previous contact's avatar.
            avatar.setImageDrawable(null)
        }
    }

    companion object {
        private const val ARG_ITEMS = "arg1"

        /**
         * Stores the accounts in the fragment arguments, where onViewCreated reads them back under
         * ARG_ITEMS.
         */
        fun newInstance(items: Array<String>): ReactedContactsPage {
            val page = ReactedContactsPage()
            page.arguments = Bundle().apply {
                putStringArray(ARG_ITEMS, items)
            }
            return page
        }
    }
}
