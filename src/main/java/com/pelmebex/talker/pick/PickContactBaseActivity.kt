/*
 * Base screen for picking a phone number or value from a contact list; each subclass decides in
 * doSelectPhone what to do with the choice. onCreate inflates the layout, sets a cancelled result,
 * requests contacts permission and builds a ContactListAdapter that reports taps through
 * adapterListener. A tap picks the typed query or a contact's account directly, removes an
 * already-selected member, warns when a contact has no numbers, or opens
 * PickContactNumberActivity, whose result comes back through onActivityResult2 into doSelectPhone.
 * When started for a call, the screen closes itself once that call ends, and while resumed it
 * refreshes the list when address book access changes and no search is typed.
 */
package com.pelmebex.talker.pick

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.contacts.ContactListAdapter
import com.pelmebex.talker.main.master.contacts.ContactViewModel
import com.pelmebex.talker.main.master.contacts.CustomSection
import com.pelmebex.talker.main.master.contacts.MembersSection
import com.pelmebex.talker.main.master.contacts.Section
import com.gardeza.materialscrollbar.TouchScrollBar

import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.Call
import ellevio.messenger.Profile
import ellevio.messenger.ValueWithKind
import ellevio.ui.SearchHelper
import ellevio.ui.Searchable
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.ui.elements.MaterialScrollBar
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.utils.ActivityWithResult
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.SpacingItemDecoration
import ellevio.utils.configureBackNavigation
import ellevio.utils.defaultPermissionHandler
import ellevio.utils.getRootLayout
import ellevio.utils.hideKeyboard
import ellevio.utils.removeItemDecoration
import ellevio.utils.requirePermission

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

abstract class PickContactBaseActivity : ActivityWithResult(), Searchable {

	companion object {
		/**
		 * Request code for the number chooser; onActivityResult2 reacts only to this code.
		 */
		const val PHONE_SELECTION_REQUEST = 2
		const val PHONE_ADD_DIALOG_REQUEST = 3

		private const val READ_CONTACTS_PERMISSION_REQUEST = 1

		/**
		 * Intent extra holding the call id; when it is absent, callId stays empty and no call
		 * listener is registered.
		 */
		const val ARG_CALL = "arg1"
	}

	protected open val contentViewId = R.layout.activity_pick_contact2
	/**
	 * These views are looked up on every access, so they can only be used after setContentView in
	 * onCreate.
	 */
	private val toolbar: Toolbar get() = findViewById(R.id.toolbar)
	private val contactList: RecyclerView get() = findViewById(R.id.contactList)
	private val scrollBar: TouchScrollBar get() = findViewById(R.id.scrollBar)
	/**
	 * Replaced each time configureContactList runs; the click handlers return early while it is
	 * still null.
	 */
	protected var contactListAdapter: ContactListAdapter? = null
		private set

	private var savedScrollPosition: RecyclerViewScrollPosition? = null
	/**
	 * Defaults to the screen title and is passed to PickContactNumberActivity as its title
	 * resource.
	 */
	protected open val pickNumberResId: Int get() = titleResId

	/**
	 * An empty string means the screen is not tied to a call.
	 */
	protected var callId = ""

	private val profile: Profile = Injekt.get()
	private val activeCalls: ActiveCallStorage = Injekt.get()

	private val callsEventsHandler = object : ActiveCallStorage.Listener {
		override fun onCallCreated(call: Call, requestId: Int?) {
		}

		override fun onCallStatusChanged(old: Call, call: Call) {
		}

		override fun onCallDurationChanged(call: Call) {
		}

		override fun onCallEnded(callId: String, notificationId: String) {
			// Only the end of the call this screen was opened for closes it; the ends of other
			// calls and all other call events are ignored.
			if (callId == this@PickContactBaseActivity.callId)
				finish()
		}

		override fun onCallsReordered() {
		}
	}


	private val adapterListener = object : Section.AdapterListener {

		override fun onItemClick(view: View, section: Section?, contact: ContactViewModel?) {
			val adapter = contactListAdapter ?: return

			//select number or value to be set
			val value = adapter.searchQuery?.trim()?.toString() ?: ""

			when (section) {

				is CustomSection, is MembersSection -> {
					// Custom and member sections pick at once: a row without a contact picks the
					// typed text if there is any, and a contact row picks its account together
					// with the name.
					if (contact == null && value.isNotEmpty())
						doSelectPhone(value, null)

					if (contact != null)
						doSelectPhone(contact.account, contact.name.toString())
				}

				else -> {
					if (contact == null) return
					// Tapping an already-selected contact removes it instead of picking it; the
					// base isSelected always returns false, so only subclasses that override it
					// reach this branch.
					if (section != null && isSelected(section, contact)) {
						removeMember(section, contact)
						return
					}

					//select number or value to be set
					val appMagicNumbers = adapter.options.modelBuilder.getNumbersToPick(value, contact) ?: ArrayList()

					// Exactly one matching number is picked straight away, none shows a warning
					// dialog, and two or more open the number chooser.
					when (appMagicNumbers.size) {

						1 -> doSelectPhone(appMagicNumbers.first().value, contact.name.toString())
						0 -> {
							//no phones to select -- just warn
							ServiceAlertDialog.show(view.context, R.string.pick_contactlist_no_numbers)
							return
						}

						else -> {
							// several numbers -- ask for one
							this@PickContactBaseActivity.doSelectContactNumber(contact)
							return
						}
					}
				}
			}
		}

		override fun isSelectedItem(section: Section?, contact: ContactViewModel?): Boolean {
			return isSelected(section, contact)
		}
	}

	/**
	 * Asks for all of the contact's numbers with a null filter, unlike the tap handler, which
	 * passes the query; the chosen number returns through onActivityResult2 under
	 * PHONE_SELECTION_REQUEST.
	 */
	open fun doSelectContactNumber(contact: ContactViewModel) {
		val adapter = contactListAdapter ?: return
		val numbers = adapter.options.modelBuilder.getNumbersToPick(null, contact)
			?: ArrayList<ValueWithKind>()
		startActivityForResult2(
			PickContactNumberActivity.intent(
				this, pickNumberResId,
				contact.account, contact.avatar, contact.name,
				numbers, callId
			), PHONE_SELECTION_REQUEST
		)
	}

	/**
	 * Hooks for subclasses that support multi-selection; the defaults select nothing and remove
	 * nothing.
	 */
	open fun isSelected(section: Section?, contact: ContactViewModel?) = false

	protected open fun removeMember(section: Section, contact: ContactViewModel) {}




	// forwards the search query to the contact list
	private val searchListener = object : Searchable {
		fun getSearchQuery() = contactListAdapter?.searchQuery

		override fun onSearchQueryChange(query: String) {
			contactListAdapter?.onSearchQueryChange(query)
		}
	}

	/**
	 * Open so that subclasses can replace or drop search; every use is null-safe, so null means no
	 * search menu and a back press simply finishes.
	 */
	protected open val searchHelper: SearchHelper? =
		SearchHelper(
			this,
			R.menu.menu_search,
			R.string.pick_contact_filter_title2,
			searchListener, permanentSearch = true
		)


	/** Set by onPause. No need to refresh contact list if user does not see it. */
	private var isPaused = true

	/**
	 * Last address book access seen, compared in permissionsListener so that a refresh happens
	 * only on a real change.
	 */
	private var addressbookAccess = profile.permissions.addressbookAccess

	private val permissionsListener = object : Profile.Listener {
		override fun onUserPermissionsChanged() {
			if (!isPaused) {

				// A refresh runs only when access actually changed and the query is blank, so
				// filtered results are not replaced; the stored value is updated on every call,
				// whether or not a refresh happened.
				if (addressbookAccess != profile.permissions.addressbookAccess &&
					searchHelper?.searchQuery.isNullOrBlank()
				) {
					contactListAdapter?.refresh()
				}
			}
			addressbookAccess = profile.permissions.addressbookAccess
		}
	}


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(contentViewId)

		adjustActivityInsets(
			bottomBound = contactList,
			topBound = toolbar,
			statusBarStyle = StatusStyle.dark,
			navigationBarStyle = NavigationStyle.light
		)

		scrollBar.adjustSystemInsets(bottom = true)


		toolbar.configureBackNavigation(this,
			object : OnBackPressedCallback(true) {
				override fun handleOnBackPressed() {
					backPressed()
				}
			})

		supportActionBar?.setTitle(titleResId)

		// Leaving by back press or because the call ended therefore reports cancellation unless
		// doSelectPhone sets another result.
		setResult(Activity.RESULT_CANCELED)

		// The list is built right away regardless of the answer, and it is rebuilt in
		// onRequestPermissionsResult once access is granted.
		requirePermission(this, Manifest.permission.READ_CONTACTS, READ_CONTACTS_PERMISSION_REQUEST)

		configureContactList()

		callId = intent.getStringExtra(ARG_CALL) ?: ""

		// The listener is registered only for a non-empty id, while onDestroy removes it in every
		// case.
		if (callId != "") {
			activeCalls.addListener(callsEventsHandler)
		}

	}

	override fun onDestroy() {
		activeCalls.removeListener(callsEventsHandler)
		super.onDestroy()
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		// Only the first grant result is checked, since this request code asks for the single
		// READ_CONTACTS permission.
		if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
			requestCode == READ_CONTACTS_PERMISSION_REQUEST
		) {
			configureContactList()
			defaultPermissionHandler(Manifest.permission.READ_CONTACTS)
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
	}

	abstract protected fun doSelectPhone(number: String, name: String?)

	protected abstract val titleResId: Int

	protected abstract val pickByNumberResId: Int

	private fun configureContactList() {

		// The new adapter starts from the current search query and the remembered scroll position,
		// so rebuilding it after a permission grant keeps the filter.
		contactListAdapter = ContactListAdapter(
			Section.AdapterOptions.getPickOptions(
				adapterListener,
				pickByNumberResId
			), searchHelper?.searchQuery
		).apply {
			this.savedScrollPosition = this@PickContactBaseActivity.savedScrollPosition
			this.noItemsStub = getRootLayout(this@PickContactBaseActivity)?.findViewById(R.id.stubNoContent)
			this.notFoundStub = getRootLayout(this@PickContactBaseActivity)?.findViewById(R.id.stubNotFound)
		}


		contactList.isNestedScrollingEnabled = false

		contactList.layoutManager = LinearLayoutManager(contactList.context).apply {
			this.recycleChildrenOnDetach = true
		}
		contactList.itemAnimator = null
		contactList.adapter = contactListAdapter
		MaterialScrollBar.addTo(contactList, scrollBar, false, null)
		// Runs again once the permission is granted; only an earlier spacing decoration is removed,
		// as the adapter adds its own section decoration.
		contactList.removeItemDecoration { it is SpacingItemDecoration }
		contactList.addItemDecoration(SpacingItemDecoration(contactList.context))
	}

	override fun finish() {
		// Hides the keyboard before the screen closes, whichever path leads to finish.
		getRootLayout(this)?.hideKeyboard()
		super.finish()
	}

	override fun onActivityResult2(requestCode: Int, resultCode: Int, intent: Intent?) {
		when (requestCode) {
			PHONE_SELECTION_REQUEST -> {
				if (resultCode == Activity.RESULT_OK && intent != null) {
					// "res1" carries the number and "res2" the name, which may be null; without a
					// number, nothing is selected.
					val number = intent.getStringExtra("res1")
					val name = intent.getStringExtra("res2")
					if (number != null)
						doSelectPhone(number, name)
				}
			}
		}
	}


	override fun onCreateOptionsMenu(menu: Menu): Boolean {

		// Without a search helper, no menu is created.
		return searchHelper?.onCreateOptionsMenu(menuInflater, menu) ?: false
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {

		return searchHelper?.handleOptionsItemSelected(item) == true ||
				super.onOptionsItemSelected(item)
	}

	protected open fun backPressed() {
		// The search helper gets the back press first; the screen finishes only if the helper does
		// not consume it.
		if (searchHelper?.handleBackPressed() == true) return
		finish()
	}

	override fun onPause() {
		isPaused = true
		// The permissions listener is attached only between onResume and onPause, matching
		// isPaused.
		profile.removeListener(permissionsListener)
		super.onPause()
	}

	override fun onResume() {
		super.onResume()

		isPaused = false

		profile.addListener(permissionsListener)

		//Search query is not empty! Refresh isnt needed
		if (!searchHelper?.searchQuery.isNullOrBlank())
			return

		//search query is empty, refresh the list
		contactListAdapter?.refresh()
	}
}
