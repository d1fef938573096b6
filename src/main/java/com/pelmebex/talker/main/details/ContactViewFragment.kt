/*
 * Base details screen for one contact. It works out the account, name and avatar from fragment
 * arguments or saved state, binds a vertical list, titles the details toolbar from the subclass,
 * and sends SMS requests from the recent-call menu to a chat. onCreateView resolves the account
 * first and closes the details pane if none is found. onViewCreated then creates the binding,
 * which stays valid until onDestroyView. onSaveInstanceState writes the same keys that
 * fetchAccount and onCreateView read back.
 */
package com.pelmebex.talker.main.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentContactViewBinding
import com.pelmebex.talker.main.MasterDetailsActivity
import com.pelmebex.talker.main.NavigationFragment
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.main.master.calls.RecentCallMenu
import com.pelmebex.talker.settings.details.getChatIdByPhoneNumber
import com.pelmebex.talker.settings.details.openChatForSms
import ellevio.messenger.AvatarType
import ellevio.messenger.FullName
import ellevio.messenger.RosterStorage
import ellevio.messenger.VcardStorage
import ellevio.singletons.Log
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.utils.SpacingItemDecoration
import ellevio.utils.TAG
import ellevio.utils.setNavigationAsBack
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

abstract class ContactViewFragment : NavigationFragment(), RecentCallMenu.Listener {
	companion object {
		/**
		 * These keys are public so callers can pass the account and name as fragment arguments;
		 * fetchAccount reads the same keys from arguments and saved state.
		 */
		const val CURRENT_ACCOUNT = "currentAccount"
		const val CURRENT_AVATAR = "currentAvatar"
		const val CURRENT_NAME_FIRST = "currentFirstName"
		const val CURRENT_NAME_LAST = "currentLastName"

		private const val IS_EXPANDED = "isExpanded"
	}
	override val contentLayoutId = R.layout.fragment_contact_view

	protected var currentAvatarType = AvatarType.CONTACT
	protected var currentAvatar: String? = null
	protected var currentName: FullName? = null
	/**
	 * Stays empty until onCreateView resolves it. If it is still empty after that, the details
	 * pane has been asked to close.
	 */
	var currentAccount: String = ""
		protected set
	protected var expanded = false

	private var _fragmentView: FragmentContactViewBinding? = null

	/**
	 * Throws if read before onViewCreated or after onDestroyView.
	 */
	protected val fragmentView get() = _fragmentView!!

	override fun onCreateView(inflater: LayoutInflater,
							  container: ViewGroup?,
							  savedInstanceState: Bundle?): View? {
		val v = super.onCreateView(inflater, container, savedInstanceState)
		currentAccount = fetchAccount(savedInstanceState)
		// With no account there is nothing to show, so the pane is closed, but the view is still
		// returned.
		if (currentAccount.isEmpty()) {
			Log.e(TAG, "Current account is empty")
			(activity as? MasterDetailsActivity)?.closeDetails()
		}

		savedInstanceState?.run {
			expanded = getBoolean(IS_EXPANDED)
		}

		return v
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		_fragmentView = FragmentContactViewBinding.bind(view)

		// Children are recycled on detach, and with no item animator, rebinds show no change
		// animations.
		fragmentView.list.apply {
			layoutManager = LinearLayoutManager(this@ContactViewFragment.context).apply {
				recycleChildrenOnDetach = true
			}
			itemAnimator = null
			addItemDecoration(SpacingItemDecoration(context))
			adjustSystemInsets(bottom = true)
		}
	}

	override fun onDestroyView() {
		// Releases the binding so it does not hold on to destroyed views.
		_fragmentView = null
		super.onDestroyView()
	}

	override fun configureToolbar(host: NavigationHost) {
		super.configureDetailsToolbar(host)
		host.detailsToolbar.setTitle(titleResId)
		host.detailsToolbar.setNavigationAsBack(host.activity)
	}

	protected abstract val titleResId: Int

	// Arguments take precedence; otherwise the state is restored from the saved bundle.
	protected open fun fetchAccount(savedInstanceState: Bundle?): String {
		// Only a non-empty account argument takes this path. The name then comes from arguments,
		// but the avatar can still come from saved state. A missing or empty first name gives a
		// null name even when a last name is set.
		arguments?.getString(CURRENT_ACCOUNT)?.let { account ->
			if (account.isNotEmpty()) {
				currentName = arguments?.getString(CURRENT_NAME_FIRST)
						?.takeIf { firstName -> firstName.isEmpty() == false }
						?.let { firstName ->
							FullName(firstName,
									arguments?.getString(CURRENT_NAME_LAST))
						}
				savedInstanceState?.getString(CURRENT_AVATAR)?.let { currentAvatar = it }
				return account
			}
		}
		// With neither source, the account is the empty string, which onCreateView treats as a
		// reason to close.
		val account = savedInstanceState?.getString(CURRENT_ACCOUNT) ?: ""
		currentAvatar = savedInstanceState?.getString(CURRENT_AVATAR)
		currentName = savedInstanceState?.getString(CURRENT_NAME_FIRST)
				?.takeIf { firstName -> firstName.isEmpty() == false }
				?.let { firstName ->
					FullName(
						firstName,
						savedInstanceState?.getString(CURRENT_NAME_LAST)
					)
				}
		return account
	}

	protected open fun finish() {
		(activity as? MasterDetailsActivity)?.closeDetails()
	}

	override fun onSaveInstanceState(savedInstanceState: Bundle) {
		with(savedInstanceState) {
			// Writes the keys that fetchAccount reads, so a fragment recreated without arguments
			// shows the same contact.
			putString(CURRENT_ACCOUNT, currentAccount)
			putString(CURRENT_AVATAR, currentAvatar)
			putString(CURRENT_NAME_FIRST, currentName?.firstName)
			putString(CURRENT_NAME_LAST, currentName?.lastName)

			putBoolean(IS_EXPANDED, expanded)
		}
		super.onSaveInstanceState(savedInstanceState)
	}

	override fun onSendSms(number: String) {
		// Does nothing while detached. A null chat id from getSmsFaxChat is passed on unchanged.
		activity?.let {
			it.openChatForSms(getSmsFaxChat(number), number)
		}
	}

	/**
	 * Resolves the chat through the roster and vcard storages taken from Injekt, and returns null
	 * when detached. It is open so subclasses can resolve the chat differently.
	 */
	open fun getSmsFaxChat(phone: String): String? =
			activity?.let { it.getChatIdByPhoneNumber(phone,
					injekt.get<RosterStorage>(),
					injekt.get<VcardStorage>()) }
}
