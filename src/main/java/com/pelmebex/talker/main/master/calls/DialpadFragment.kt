/*
 * Runs the dial pad screen, where an on-screen keypad and a text field build a phone number that
 * also filters a contact list and starts calls, SMS or fax sends. Keypad presses, typing and list
 * clicks all change the number field; NumberTextWatcher then refreshes the keypad items, the
 * search query and the selected contact. Call, SMS and fax actions open dialogs or pickers whose
 * results return through listener overrides and onActivityResult2, so some state lives in fields
 * between steps: selectedContact, pendingCall and the fax target pair. Listeners are registered in
 * onViewCreated and onResume and removed in onDestroyView and onPause, and the view binding exists
 * only between onViewCreated and onDestroyView.
 */
package com.pelmebex.talker.main.master.calls

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.postDelayed
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentDialpadBinding
import com.pelmebex.talker.main.MainActivity
import com.pelmebex.talker.main.NavigationFragment
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.main.details.call.CallQualityFragment
import com.pelmebex.talker.main.master.contacts.BaseContactListsAdapter
import com.pelmebex.talker.main.master.contacts.DialpadContactsAdapter
import com.pelmebex.talker.main.master.contacts.device.createDeviceContact
import com.pelmebex.talker.main.master.contacts.device.createSharedContact
import com.pelmebex.talker.main.master.contacts.device.createVpbxContact
import com.pelmebex.talker.pick.ContactBookPickDialog
import com.pelmebex.talker.pick.ContactBookUtils
import com.pelmebex.talker.pick.FilePicker
import com.pelmebex.talker.settings.details.getChatIdByPhoneNumber
import com.pelmebex.talker.settings.details.openChatForSms
import java.io.File
import ellevio.classes.ConnectionQuality
import ellevio.classes.PhoneNumberFormattingTextWatcherNoStop
import ellevio.config
import ellevio.mango.AddressBook.AB
import ellevio.messenger.Chatting
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.FileTransferService
import ellevio.messenger.Profile
import ellevio.messenger.RosterStorage
import ellevio.messenger.VcardStorage
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.Searchable
import ellevio.ui.dialogs.CallOptionsDialog
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.ui.elements.AutofitHelperWithHint
import ellevio.ui.elements.MaterialScrollBar
import ellevio.ui.elements.NumpadAdapter
import ellevio.ui.helpers.SnackbarWrapper
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.utils.ActivityWithVpnNotice
import ellevio.utils.OnBackPressedListener
import ellevio.utils.TAG
import ellevio.utils.async
import ellevio.utils.defaultPermissionHandler
import ellevio.utils.getAsFormattedPhone
import ellevio.utils.getAsNormalizedPhone
import ellevio.utils.getFileName
import ellevio.utils.hideKeyboard
import ellevio.utils.isPhoneForSmsOrFax
import ellevio.utils.isPhoneForUSSD
import ellevio.utils.isPhoneNumber
import ellevio.utils.showKeyboard
import ellevio.utils.showOrHideIfVpnIsActive
import ellevio.utils.showWhenResumed
import ellevio.utils.uiThread
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Use the [DialpadFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class DialpadFragment : NavigationFragment(), OnBackPressedListener,
    ContactBookPickDialog.Listener, RecentCallMenu.Listener, ActivityWithVpnNotice {
    companion object {
        /**
         * Argument key written by newBundle and read once in onViewCreated to prefill the number
         * field.
         */
        private const val ARG_NUMBER = "number"
        private const val READ_CONTACTS_PERMISSION_REQUEST = 1
        private const val RECORD_AUDIO_PERMISSION_REQUEST = 3
        private const val REQUEST_CALL_OPTIONS = 4
        private const val REQUEST_FAX = 3

        /**
         * Builds the argument bundle; a null number is stored as null, so onViewCreated finds
         * nothing and leaves the field empty.
         */
        fun newBundle(
            number: String?
        ): Bundle {
            val args = Bundle()
            args.putString(ARG_NUMBER, number)
            return args
        }

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         * @return A new instance of fragment DialpadFragment.
         */
        fun newInstance(arguments: Bundle?) =
            DialpadFragment().apply {
                // Arguments are set before the fragment is attached, so onViewCreated can read
                // ARG_NUMBER from them.
                this.arguments = arguments
            }
    }

    /**
     * Set in onViewCreated and cleared in onDestroyView; fragmentView uses !! and throws if it is
     * read outside that window.
     */
    private var _fragmentView: FragmentDialpadBinding? = null
    internal val fragmentView
        get() = _fragmentView!!

    /**
     * Set by a contact list click and reset to null by NumberTextWatcher once the typed number
     * stops matching it; getSmsFaxChat reads its type and account.
     */
    internal var selectedContact: PickedContact? = null
    private var contactsAdapter: DialpadContactsAdapter? = null

    private var numberAutofitHelper: AutofitHelperWithHint? = null

    private val rosterStorage: RosterStorage = Injekt.get()
    private val vcardStorage: VcardStorage = Injekt.get()
    private val fileTransferService: FileTransferService = Injekt.get()
    private val profile: Profile = Injekt.get()
    private val chatting: Chatting = Injekt.get()
    private val quality: ConnectionQuality = Injekt.get()
    val vpnNotice = SnackbarWrapper()
    private val connectivity: ConnectivityMonitor = Injekt.get()
    /**
     * Re-checks the VPN notice on every connectivity change; it is added in onResume and removed
     * in onPause.
     */
    private val connectivityListener = object : ConnectivityMonitor.Listener { override fun onConnectivityStateChanged(connected: Boolean) = showVpnNoticeIfActive() }
    /**
     * While false, showVpnNoticeIfActive returns before doing anything; enableVpnNotice switches
     * it.
     */
    private var vpnNoticeEnabled = true
    /**
     * A var because losing focus replaces the formatter with a new instance before attaching it
     * again.
     */
    private var numberFormatter = PhoneNumberFormattingTextWatcherNoStop()

    /**
     * matches() must cover the whole text, so "8 800 555" qualifies while "+7 999" does not
     * because of the plus sign; an empty string does not qualify either.
     */
    private val regexNumber = "[\\d\\s]+".toRegex()

    private lateinit var callQualityFragment: CallQualityFragment

    /**
     * Set by makeCall; cleared when the call options result is RESULT_CANCELED, or in onStop,
     * which also empties the number field.
     */
    private var pendingCall = false

    override fun enableVpnNotice(enabled: Boolean) {
        vpnNoticeEnabled = enabled
        // Turning the notice on re-runs the full check, and turning it off dismisses any snackbar
        // already showing.
        if (vpnNoticeEnabled) showVpnNoticeIfActive() else hideVpnNotice()
    }

    fun hideVpnNotice() {
        vpnNotice.dismiss()
    }

    fun showVpnNoticeIfActive() {
        // Returns early when the notice is disabled, the fragment has no activity, is paused, or
        // its activity is finishing; otherwise the snackbar is anchored to the keypad view.
        if (!vpnNoticeEnabled) return
        val activity = activity ?: return
        if (isPaused || activity.isFinishing) return
        vpnNotice.showOrHideIfVpnIsActive(activity, R.id.numpadView)
    }

    override val contentLayoutId: Int
        get() = R.layout.fragment_dialpad

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _fragmentView = FragmentDialpadBinding.bind(view)
        fragmentView.root.adjustSystemInsets(bottom = true)

        val context = requireContext()
        // Removed again in onDestroyView, so profile permission changes only reach the keypad
        // while a view exists.
        profile.addListener(profileListener)
        val numpadAdapter = NumpadAdapter(
            context, false,
            object : NumpadAdapter.Listener {
                override fun onInitView(position: Int, view: View) {
                    when (position) {
                        // Gives positions 12 and 14 their first state when their views are built;
                        // NumberTextWatcher and profileListener run the same update later.
                        12, 14 -> updateNumpadItem(position, view)
                    }
                }

                override fun getAvailableHeight(parent: ViewGroup): Int = parent.height

                override fun onNumpadKey(value: String, pressed: Boolean) {
                    // The caret is moved to the end before appending. Clearing focus afterwards
                    // runs the focus listener's unfocused branch, which hides the keyboard and
                    // reformats the text.
                    fragmentView.numberInput.setSelection(fragmentView.numberInput.text?.length ?: 0)
                    if (pressed) {
                        fragmentView.numberInput.editableText.append(value)
                        if (fragmentView.numberInput.hasFocus()) {
                            fragmentView.numberInput.clearFocus()
                        }
                    }
                }

                override fun onNumpadItem(value: NumpadAdapter.Key) {
                    // Taps that arrive while the fragment is paused are dropped.
                    if (isPaused) return
                    // Trimmed, so a field holding only spaces counts as blank in the substitution
                    // below.
                    val enterText = (fragmentView.numberInput.text ?: "").toString().trim()

                    when (value) {
                        NumpadAdapter.Key.CALL -> {
                            makeCall()
                        }
                        NumpadAdapter.Key.CLEAR -> {
                            fragmentView.numberInput.editableText.clear()
                        }
                        NumpadAdapter.Key.BS -> {
                            // Sends a synthetic DEL key press through the EditText, so deletion
                            // respects the caret and selection as the soft keyboard would and
                            // passes through the text watchers.
                            val event =
                                KeyEvent(
                                    0,
                                    0,
                                    KeyEvent.ACTION_DOWN,
                                    KeyEvent.KEYCODE_DEL,
                                    0,
                                    0,
                                    0,
                                    0,
                                    KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE
                                )
                            fragmentView.numberInput.dispatchKeyEvent(event)
                        }
                        NumpadAdapter.Key.SMSFAX -> {
                            selectSmsFax()
                        }
                        NumpadAdapter.Key.NUM_PLUS, NumpadAdapter.Key.NUM_COMMA -> {
                            // Each of these keys has a base key: NUM_PLUS pairs with NUM_0 and
                            // NUM_COMMA with NUM_ASTERISK. A blank field gets the key's own value
                            // appended, and a field holding only the base value is replaced by it.
                            // Otherwise the character just before the caret is swapped only if it
                            // equals the base value. For example, with the caret at 3 and the base
                            // value at index 2, characters 2 to 3 are replaced.
                            val bValue =
                                when (value) {
                                    NumpadAdapter.Key.NUM_PLUS -> NumpadAdapter.Key.NUM_0
                                    else -> NumpadAdapter.Key.NUM_ASTERISK
                                }.value
                            val aValue = value.value
                            when {
                                enterText.isBlank() -> fragmentView.numberInput.editableText.append(
                                    aValue
                                )
                                enterText == bValue -> fragmentView.numberInput.setText(aValue)
                                else -> {
                                    val pos = fragmentView.numberInput.selectionEnd
                                    // With the caret at position 0 there is no preceding
                                    // character, so nothing changes.
                                    if (pos > 0) {
                                        if (fragmentView.numberInput.editableText.subSequence(
                                                pos - 1,
                                                pos
                                            ).toString() == bValue
                                        )
                                            fragmentView.numberInput.editableText.replace(
                                                pos - 1,
                                                pos,
                                                aValue
                                            )
                                    }
                                }
                            }
                        }
                        else -> Unit
                    }
                }
            }
        )
        fragmentView.numpadView.adapter = numpadAdapter
        numpadAdapter.attachToGridView(fragmentView.numpadView)

        // After 500 ms the window stops resizing for the keyboard; this is skipped if the fragment
        // lost its activity or was hidden in the meantime. onHiddenChanged switches the same mode
        // when visibility changes.
        fragmentView.numpadView.postDelayed(500) {
            if (activity == null || !isVisible) return@postDelayed

            activity?.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            )
        }

        // The formatter is attached at first, removed when the field gains focus and attached
        // again as a new instance when focus is lost.
        fragmentView.numberInput.addTextChangedListener(numberFormatter)

        // Text size shrinks to fit between 32 and 16 as the number grows.
        numberAutofitHelper = AutofitHelperWithHint(fragmentView.numberInput).apply {
            setMaxTextSize(32f)
            setMinTextSize(16f)
        }
        fragmentView.numberInput.setOnFocusChangeListener { _, hasFocus ->
            Log.d(TAG, "#setOnFocusChangeListener $hasFocus")
            // With focus the field is edited raw: no formatter, and dashes and spaces are stripped
            // when isPhoneNumber accepts the text. Without focus the hint returns, and
            // digit-and-space text is cleared and set again through a new formatter so it is
            // formatted from scratch.
            when {
                hasFocus -> {
                    fragmentView.numberInput.hint = ""
                    fragmentView.numberInput.removeTextChangedListener(numberFormatter)

                    if (fragmentView.numberInput.text.toString().isPhoneNumber()) {
                        fragmentView.numberInput.setText(
                            fragmentView.numberInput.text.toString().replace("-", "").replace(" ", "")
                        )
                    }

                    fragmentView.numberInput.showKeyboard()
                }
                else -> {
                    fragmentView.numberInput.hint = resources.getString(R.string.numpad_number_hint)
                    val text = fragmentView.numberInput.text.toString()
                    if (text.matches(regexNumber)) {
                        // The clear runs before the new formatter is attached, so only the
                        // following setText passes through it.
                        fragmentView.numberInput.text?.clear()
                        Log.p(TAG, "#setOnFocusChangeListener text=$text")
                        numberFormatter = PhoneNumberFormattingTextWatcherNoStop()
                        fragmentView.numberInput.addTextChangedListener(numberFormatter)
                        fragmentView.numberInput.setText(text)
                    }
                    fragmentView.numberInput.hideKeyboard()
                }
            }
        }
        // After each edit this watcher refreshes the keypad items, the search query and the
        // selected contact.
        fragmentView.numberInput.addTextChangedListener(NumberTextWatcher(this))

        fragmentView.clearButton.setOnClickListener {
            fragmentView.numberInput.setText("")
            // setText("") has already triggered NumberTextWatcher, which calls updateSearchQuery;
            // this call repeats it.
            updateSearchQuery()
        }

        fragmentView.addContactButton.setOnClickListener {
            val number = fragmentView.numberInput.text.toString()
            // Offers only the create and add-to-contact entries; the choices come back through
            // this fragment's RecentCallMenu.Listener overrides below.
            RecentCallMenu.newInstance(
                0L,
                title = "",
                number = number,
                items = arrayListOf(
                    RecentCallMenu.MenuItemType.CREATE_CONTACT,
                    RecentCallMenu.MenuItemType.ADD_TO_CONTACT
                ),
                complainInfo = null,
                metricaEvent = null
            ).let { it.showWhenResumed(lifecycle, childFragmentManager, it.javaClass.name) }
        }

        // Found in the child fragment manager here; it is lateinit, so onResume, onBackPressed and
        // hideQuality depend on this assignment having run.
        callQualityFragment =
            childFragmentManager.findFragmentById(R.id.callQualityFragment) as CallQualityFragment

        fragmentView.callQualityButton.setOnClickListener {
            callQualityFragment.showQuality(
                ConnectionQuality.Scope.PING_SCOPE_DIALPAD
            )
        }
        // INVISIBLE rather than GONE keeps the button's layout space when ping quality is switched
        // off.
        fragmentView.callQualityButton.visibility =
            if (config.serverToggles.showPingQuality) View.VISIBLE else View.INVISIBLE

        // Prefilling goes through the same watchers as typing, so formatting and search apply to
        // the passed number.
        arguments?.getString(ARG_NUMBER)?.let {
            fragmentView.numberInput.setText(it)
        }

        // The contacts permission is asked here only when the audio request returns true;
        // otherwise onRequestPermissionsResult2 asks for it after the audio result arrives.
        if (requirePermission2(Manifest.permission.RECORD_AUDIO, RECORD_AUDIO_PERMISSION_REQUEST)) {
            requirePermission2(Manifest.permission.READ_CONTACTS, READ_CONTACTS_PERMISSION_REQUEST)
        }

        // The list is set up at once and set up again with a new adapter after READ_CONTACTS is
        // granted.
        configureContactList()
    }

    /**
     * Detaches adapters and the profile listener first, because those steps read the binding; the
     * binding is dropped last.
     */
    override fun onDestroyView() {
        (fragmentView.numpadView.adapter as? NumpadAdapter)?.detachFromGridView(fragmentView.numpadView)
        fragmentView.numpadView.adapter = null
        fragmentView.contactList.adapter = null
        contactsAdapter = null
        profile.removeListener(profileListener)
        _fragmentView = null
        super.onDestroyView()
    }

    /**
     * Uses the details toolbar rather than the master one, titled as the make-call screen.
     */
    override fun configureToolbar(host: NavigationHost) {
        super.configureDetailsToolbar(host)
        host.detailsToolbar.setTitle(R.string.navigation_make_call)
    }

    override fun onPause() {
        // Mirrors onResume, so quality updates and the dialpad ping run only while the fragment is
        // resumed.
        connectivity.removeListener(connectivityListener)
        quality.removeListener(qualityListener)
        quality.stopPing(ConnectionQuality.Scope.PING_SCOPE_DIALPAD)
        super.onPause()
    }

    override fun onResume() {
        // Ping runs only when the server toggle allows it, and the quality panel is reopened if
        // the dialpad scope was still marked active.
        if (config.serverToggles.showPingQuality) {
            quality.addListener(qualityListener)
            quality.startPing(ConnectionQuality.Scope.PING_SCOPE_DIALPAD)

            if (CallQualityFragment.activeScopes.contains(ConnectionQuality.Scope.PING_SCOPE_DIALPAD)) {
                callQualityFragment.showQuality(ConnectionQuality.Scope.PING_SCOPE_DIALPAD)
            }
        }
        super.onResume()
        activity?.let {
            // Called directly, without the enabled and paused checks in showVpnNoticeIfActive.
            vpnNotice.showOrHideIfVpnIsActive(it, R.id.numpadView)
        }
        connectivity.addListener(connectivityListener)
    }

    override fun onBackPressed(toolbarAction: Boolean): Boolean {
        // Back is consumed only to close an open dialpad quality panel; otherwise it is left to
        // the host.
        if (CallQualityFragment.activeScopes.contains(ConnectionQuality.Scope.PING_SCOPE_DIALPAD)) {
            hideQuality()
            return true
        }
        return false
    }

    override fun onStop() {
        // When a call was started from here and not canceled, the number and the search are
        // cleared once the screen stops.
        if (pendingCall) {
            pendingCall = false
            fragmentView.numberInput.setText("")
            updateSearchQuery()
        }
        super.onStop()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        Log.d(TAG, "#onHiddenChanged $hidden")
        // Hidden means other content takes the window, so it resizes for the keyboard; when
        // visible the dial pad keeps ADJUST_NOTHING, as set by the delayed post.
        val snoa = if (hidden)
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        else
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        activity?.window?.setSoftInputMode(snoa)
        super.onHiddenChanged(hidden)
    }

    fun hideQuality() {
        callQualityFragment.hideQuality(ConnectionQuality.Scope.PING_SCOPE_DIALPAD)
    }

    /**
     * Only ping statistics matter here and set the button icon; call statistics and connection
     * changes are ignored.
     */
    private val qualityListener = object : ConnectionQuality.Listener {
        override fun onQualityUpdated(callId: String, stat: ConnectionQuality.CallStat) {}

        override fun onQualityUpdated(stat: ConnectionQuality.PingStat) {
            fragmentView.callQualityButton.setImageResource(stat.qualityIconResourceId)
        }

        override fun onConnectionStateChanged(connected: Boolean) {}
    }

    override fun onRequestPermissionsResult2(
        requestCode: Int,
        granted: Map<String, Boolean>
    ) {
        // Request codes other than the two permission codes are ignored.
        when (requestCode) {
            READ_CONTACTS_PERMISSION_REQUEST -> {
                if (granted[Manifest.permission.READ_CONTACTS] == true) {
                    configureContactList()
                    defaultPermissionHandler(Manifest.permission.READ_CONTACTS)
                }
            }
            RECORD_AUDIO_PERMISSION_REQUEST -> {
                // Contacts are asked for after the audio result whether or not audio was granted,
                // so the two prompts appear one after the other.
                requirePermission2(Manifest.permission.READ_CONTACTS, READ_CONTACTS_PERMISSION_REQUEST)
                // Receive permission result for RECORD_AUDIO.
                if (granted[Manifest.permission.RECORD_AUDIO] == true) {
                    Log.d(TAG, "android.permission.RECORD_AUDIO has been granted")
                }
            }
            else -> {
                return
            }
        }
    }

    /**
     * Private and bound to one fragment; it reads the field through the fragment rather than using
     * the Editable it receives.
     */
    private class NumberTextWatcher(val dialpadFragment: DialpadFragment) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            val number = dialpadFragment.fragmentView.numberInput.text.toString()
            dialpadFragment.updateNumpadItem(12)
            dialpadFragment.updateNumpadItem(14)
            dialpadFragment.updateSearchQuery()

            // Runs only while the fragment has a context and a contacts adapter. The selection is
            // kept while the normalized typed number equals the normalized selected number, so
            // deleting a single digit drops it.
            dialpadFragment.context?.apply {
                val normalizedNumber = number.getAsNormalizedPhone()
                dialpadFragment.contactsAdapter?.run {
                    when (normalizedNumber == dialpadFragment.selectedContact?.number?.getAsNormalizedPhone()) {
                        true -> {
                        }
                        else -> dialpadFragment.selectedContact = null
                    }
                }
            }
        }
    }

    /**
     * Only the text before the first comma is searched, so "12345,678" searches "12345"; text
     * without a comma is used whole.
     */
    internal fun updateSearchQuery() {
        val adapter = contactsAdapter as? Searchable
        adapter?.onSearchQueryChange(fragmentView.numberInput.text.toString().substringBefore(','))
    }

    /**
     * Builds a new adapter on each call, replacing any earlier one; recycleChildrenOnDetach makes
     * detached rows get rebuilt for reuse.
     */
    private fun configureContactList() {
        fragmentView.contactList.apply {
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(context)?.apply {
                //отключаем дешевое кеширование скрытых view, чтобы всегда переделывать их для переиспользования
                recycleChildrenOnDetach = true
            }
            itemAnimator = null

            contactsAdapter = DialpadContactsAdapter(context, rvListener)
            adapter = contactsAdapter
            MaterialScrollBar.addTo(this, fragmentView.scrollBar, usePadding = false, null)
        }
    }

    /**
     * Resolution order: a roster contact's account, then a chat found by phone number in the
     * roster and vcard storage, then the external chat id for the number. onSendFax calls this off
     * the UI thread.
     */
    private fun getSmsFaxChat(targetNumber: String): String {
        if (selectedContact?.type == BaseContactListsAdapter.ViewModelContactType.ROSTER) {
            return selectedContact!!.account
        }

        activity?.getChatIdByPhoneNumber(targetNumber, rosterStorage, vcardStorage)?.let {
            return it
        }

        return chatting.numberToExternalChatId(targetNumber)
    }

    override fun onSendFax(number: String) {
        val context = context ?: return

        // Checks run in order: an empty number, then a non-phone or USSD number, then one not
        // accepted for SMS or fax; each failure shows its own alert.
        when {
            number.isEmpty() -> ServiceAlertDialog.show(context, R.string.numpad_menu_empty_number)
            !number.isPhoneNumber() || number.isPhoneForUSSD() -> ServiceAlertDialog.show(
                context,
                R.string.numpad_menu_only_numbers_fax
            )
            !number.isPhoneForSmsOrFax() -> ServiceAlertDialog.show(
                context,
                R.string.numpad_menu_more_numbers_fax
            )
            else -> {
                async {
                    val chat = getSmsFaxChat(number)
                    uiThread {
                        // The target is stored before the file picker opens, because
                        // onActivityResult2 reads these fields when the picker returns.
                        faxTargetNumber = number
                        faxTargetChat = chat
                        startActivityForResult2(FilePicker.faxIntent(context), REQUEST_FAX)
                    }
                }
            }
        }
    }

    override fun onSendSms(number: String) {
        val context = context ?: return

        when {
            // Uses the same checks as onSendFax; a valid number opens the SMS chat, with
            // getSmsFaxChat passed in as the resolver.
            number.isEmpty() -> ServiceAlertDialog.show(context, R.string.numpad_menu_empty_number)
            !number.isPhoneNumber() || number.isPhoneForUSSD() -> ServiceAlertDialog.show(
                context,
                R.string.numpad_menu_only_numbers_sms
            )
            !number.isPhoneForSmsOrFax() -> ServiceAlertDialog.show(
                context,
                R.string.numpad_menu_more_numbers_sms
            )
            else -> {
                activity?.openChatForSms(number, ::getSmsFaxChat)
            }
        }
    }

    private fun selectSmsFax() {
        // The menu gets the normalized number, not the formatted text shown in the field.
        val number = fragmentView.numberInput.text.toString().getAsNormalizedPhone()

        RecentCallMenu.newInstance(
            0,
            title = "",
            number = number,
            items = arrayListOf(
                RecentCallMenu.MenuItemType.CALLBACK,
                RecentCallMenu.MenuItemType.GSM_CALL,
                RecentCallMenu.MenuItemType.SEND_SMS,
                RecentCallMenu.MenuItemType.SEND_FAX
            ),
            complainInfo = null,
            metricaEvent = Metrica.MetricaEvent.DIALPAD
        ).let { it.showWhenResumed(lifecycle, childFragmentManager, it.javaClass.name) }
    }

    private fun makeCall() {
        // Set before the dialog opens, so onStop clears the field if the call leaves the screen; a
        // canceled dialog resets it through onActivityResult2.
        pendingCall = true
        CallOptionsDialog.call(
            this,
            fragmentView.numberInput.text.toString(),
            metricaEvent = Metrica.MetricaEvent.DIALPAD,
            requestCode = REQUEST_CALL_OPTIONS
        )
    }

    /**
     * The number is not passed on; the picker's answers arrive through the onCreate*Contact
     * overrides, which read the field again.
     */
    override fun onRecentCallCreateNewContact(number: String) {
        ContactBookPickDialog.show(this)
    }

    override fun onRecentCallAddToExistingContact(number: String) {
        ContactBookUtils.onRecentCallAddToExistingContact(this, number)
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        // ContactBookUtils gets the first chance at every result, and a result it handles ends
        // processing here.
        if (ContactBookUtils.handleActivityResult(requireActivity(), requestCode, resultCode, data))
            return
        when (requestCode) {
            REQUEST_FAX -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    context?.let {
                        val filePath = data.extras?.getString("result_file_path")
                        // getInt and getLong return 0 for missing keys, so these returns happen
                        // only when the extras bundle itself is null.
                        val scheduleMode = data.extras?.getInt("result_schedule_mode") ?: return
                        val scheduleTime = data.extras?.getLong("result_schedule_time")
                            ?: return
                        // Used only for the log; a mode of 0 produces an empty string.
                        val modeStr = if (scheduleMode > 0) getString(scheduleMode) else ""
                        Log.p(
                            TAG,
                            "#ft sending fax: $filePath, mode: $modeStr, scheduledTime: ${
                                Clock.formatDateTime(scheduleTime)
                            }"
                        )
                        filePath?.let { filePath ->
                            val uri = Uri.parse(filePath)
                            // Uses the name resolved from the URI, falling back to the last path
                            // segment of the raw string.
                            val fName = uri.getFileName(it) ?: File(filePath).name
                            fileTransferService.uploadFax(
                                faxTargetChat, faxTargetNumber, uri, fName,
                                when (scheduleMode) {
                                    // A schedule time is passed only for the schedule mode with a
                                    // positive time; every other case uploads with null.
                                    R.string.fax_schedule -> scheduleTime.takeIf { it > 0 }
                                    else -> null
                                }
                            )
                            // If the target is the number's external chat id, the external chat is
                            // opened by number; otherwise the resolved chat is opened by id.
                            if (faxTargetChat == chatting.numberToExternalChatId(faxTargetNumber)) {
                                MainActivity.openExternalChat(it, faxTargetNumber)
                            } else {
                                MainActivity.openChat(it, faxTargetChat)
                            }
                        }
                    }
                }
            }
            REQUEST_CALL_OPTIONS -> {
                if (resultCode == Activity.RESULT_CANCELED) {
                    // A canceled dialog clears pendingCall, so onStop keeps the typed number.
                    pendingCall = false
                }
            }
        }
    }

    /**
     * Uses the given view during the keypad's own setup and otherwise looks up the grid child; a
     * missing child returns quietly. Only position 14 has a branch: it is INVISIBLE, keeping its
     * space, while the field is empty. Position 12 only gets the lookup.
     */
    private fun updateNumpadItem(position: Int, view: View? = null) {
        val item = view ?: fragmentView.numpadView.getChildAt(position)
        item ?: return
        val text = fragmentView.numberInput.text.toString()
        when (position) {
            14 -> item.visibility =
                if (text.isNotEmpty()) View.VISIBLE else View.INVISIBLE
        }
    }

    private val rvListener = object : BaseContactListsAdapter.Listener {
        // A click on a contact whose number already matches the field places the call, so a second
        // click on the same contact dials it. Otherwise the formatted number fills the field with
        // the caret at the end. The keyboard is hidden in every case, even for a null item.
        override fun onListItemClick(item: BaseContactListsAdapter.ViewModel?, view: View?) {
            if (item != null) {
                Log.p(TAG, "#onListItemClick ${item.number}")
                selectedContact =
                    PickedContact(item.contactType, item.account, item.number.getAsFormattedPhone())

                when {
                    fragmentView.numberInput.text.toString().getAsNormalizedPhone()
                        .equals(item.number.getAsNormalizedPhone(), true) -> makeCall()
                    else -> {
                        fragmentView.numberInput.setText(selectedContact?.number)
                        fragmentView.numberInput.setSelection(fragmentView.numberInput.text?.length ?: 0)
                    }
                }
            }
            fragmentView.numberInput.hideKeyboard()
        }

        override fun onListItemLongClick(
            item: BaseContactListsAdapter.ViewModel?,
            view: View?
        ): Boolean {
            // Long clicks are not consumed.
            return false
        }

        override fun onItemsChanged() {
            // Shown only when the filtered list is empty and the field has text, offering to save
            // an unknown number.
            fragmentView.addContactButton.visibility =
                when (contactsAdapter?.itemCount == 0 && fragmentView.numberInput.text?.isNotEmpty() == true) {
                    true -> View.VISIBLE
                    else -> View.GONE
                }
        }
    }

    /**
     * Set by onSendFax and read by the fax branch of onActivityResult2; both start empty.
     */
    private var faxTargetNumber = ""
    private var faxTargetChat = ""

    /**
     * Captures the type, account and formatted number of the clicked contact, for matching and
     * chat routing.
     */
    class PickedContact(
        val type: BaseContactListsAdapter.ViewModelContactType,
        val account: String,
        val number: String
    )

    private val profileListener = object : Profile.Listener {
        override fun onUserPermissionsChanged() {
            // Permission changes re-run the update for position 12, which under updateNumpadItem's
            // current branches only looks the view up.
            updateNumpadItem(12)
        }
    }

    override fun onCreateVpbxContact(sourceId: AB.SourceId) {
        // Each of these creation callbacks sends the current field text, as typed or formatted, to
        // its creator.
        createVpbxContact(this, sourceId, fragmentView.numberInput.text.toString())
    }

    override fun onCreateSharedContact() {
        createSharedContact(this, fragmentView.numberInput.text.toString())
    }

    override fun onCreateDeviceContact() {
        createDeviceContact(this, fragmentView.numberInput.text.toString())
    }
}
