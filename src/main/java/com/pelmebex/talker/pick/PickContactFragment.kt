/*
 * Base fragment that shows a contact list and reports a picked contact to a host implementing
 * Listener. On view creation it requests contacts permission and calls the subclass's
 * configureContactList, then calls it again once the permission is granted. onDestroyView detaches
 * the adapter from the list. Search works only when the subclass's adapter implements Searchable.
 */
package com.pelmebex.talker.pick

import android.Manifest
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.NavigationFragment
import com.pelmebex.talker.main.NavigationHost

import ellevio.messenger.FullName
import ellevio.ui.Searchable
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.utils.defaultPermissionHandler

abstract class PickContactFragment : NavigationFragment() {

	interface Listener {
		fun onContactPicked(account: String, name: FullName)
	}

	/**
	 * Both are filled by subclasses in configureContactList; onDestroyView detaches the adapter
	 * and clears contactsAdapter.
	 */
	protected var contactList: RecyclerView? = null

	protected var contactsAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null


	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		requirePermission2(Manifest.permission.READ_CONTACTS, READ_CONTACTS_PERMISSION_REQUEST)

		configureContactList()

		contactList?.adjustSystemInsets(
			start = true
		)
	}

	protected abstract fun configureContactList()

	override fun onDestroyView() {
		contactList?.adapter = null
		contactsAdapter = null

		super.onDestroyView()
	}

	override fun configureToolbar(host: NavigationHost) {
		super.configureDetailsToolbar(host)
		host.detailsToolbar.setTitle(R.string.navigation_contacts)
	}

	override fun onRequestPermissionsResult2(requestCode: Int, granted: Map<String, Boolean>) {
		// The list is rebuilt only when READ_CONTACTS itself was granted under this fragment's
		// request code.
		if (requestCode == READ_CONTACTS_PERMISSION_REQUEST && granted[Manifest.permission.READ_CONTACTS] == true) {
			configureContactList()
			defaultPermissionHandler(Manifest.permission.READ_CONTACTS)
		}
	}

	val searchable: Searchable?
		get() = contactsAdapter as? Searchable


	/**
	 * The pick is forwarded only when the fragment's context implements Listener; otherwise it is
	 * dropped without notice.
	 */
	protected fun doPick(account: String, name: FullName) {
		(context as? Listener)?.onContactPicked(account, name)
	}

	companion object {
		private const val READ_CONTACTS_PERMISSION_REQUEST = 1
	}
}
