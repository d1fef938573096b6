/*
 * Shows one contact's phone numbers as card sheets and returns the one the user taps to the
 * caller. onCreate first restores the account, name and avatar through fetchAccount, because
 * configure builds the sheets from them. It then presets a cancelled result and subscribes to
 * ActiveCallStorage, so the screen closes when the related call ends; onDestroy removes that
 * subscription. Tapping a phone-number item sets RESULT_OK with the account, number and name under
 * the RESULT_ keys, then finishes. Account, name, avatar and the expanded flag survive recreation
 * through onSaveInstanceState.
 */
package com.pelmebex.talker.pick

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar

import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.calls.RecentCallMenu
import com.pelmebex.talker.settings.details.PhoneNumberCardSheetItem
import com.pelmebex.talker.settings.details.getChatIdByPhoneNumber
import com.pelmebex.talker.settings.details.openChatForSms
import com.pelmebex.talker.settings.details.updateProfileSheets

import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.Call
import ellevio.messenger.FullName
import ellevio.messenger.RosterStorage
import ellevio.messenger.ValueWithKind
import ellevio.messenger.VcardStorage
import ellevio.singletons.Log
import ellevio.ui.RecyclerViewActivity
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetItem
import ellevio.ui.adapters.setCardSheetAdapter
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.TAG
import ellevio.utils.configureBackNavigation

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

open class PickContactNumberActivity : RecyclerViewActivity(R.layout.activity_contact_view), RecentCallMenu.Listener {
    companion object {
        /**
         * Builds the launch intent. The FullName is split into separate first-name and last-name
         * extras, and a null callId becomes an empty id in onCreate.
         */
        fun intent(
            context: Context,
            @StringRes title: Int,
            account: String,
            avatarUri: String?,
            name: FullName,
            numbers: ArrayList<ValueWithKind>,
            callId: String?
        ): Intent =
            Intent(context, PickContactNumberActivity::class.java)
                .putExtra(ARG_TITLE, title)
                .putExtra(CURRENT_ACCOUNT, account)
                .putExtra(CURRENT_AVATAR, avatarUri)
                .putExtra(CURRENT_NAME_FIRST, name.firstName)
                .putExtra(CURRENT_NAME_LAST, name.lastName)
                .putExtra(ARG_NUMBERS, numbers)
                .putExtra(ARG_CALL, callId)

        const val ARG_NUMBERS = "arg1"
        const val RESULT_PHONE = "res1"

        const val ARG_TITLE = "arg2"
        const val RESULT_NAME = "res2"

        const val ARG_CALL = "arg3"
        const val RESULT_ACCOUNT = "res3"

        /**
         * These keys serve both the launch intent and the saved instance state, so fetchAccount
         * reads either source with the same names.
         */
        private const val CURRENT_ACCOUNT = "currentAccount"
        private const val CURRENT_AVATAR = "currentAvatar"
        private const val CURRENT_NAME_FIRST = "currentFirstName"
        private const val CURRENT_NAME_LAST = "currentLastName"
        private const val IS_EXPANDED = "isExpanded"
    }

    protected var currentAccount: String = ""
    protected var currentAvatar: String? = null
    protected var currentName: FullName? = null

    protected var expanded = false

    protected val toolbar: Toolbar
        get() = findViewById(R.id.toolbar)

    /**
     * Only taps on a PhoneNumberCardSheetItem produce a result, and any other item is ignored.
     * RESULT_NAME is null when no name was known.
     */
    private val sheetAdapterListener = object : CardSheetAdapter.Listener {
        override fun onCardSheetItemClick(sheet: CardSheet, item: CardSheetItem, action: Int, view: View?) {
            if (item is PhoneNumberCardSheetItem) {
                setResult(
                    RESULT_OK,
                    Intent().apply {
                        putExtra(RESULT_ACCOUNT, currentAccount)
                        putExtra(RESULT_PHONE, item.phone.number)
                        putExtra(RESULT_NAME, currentName?.toString())
                    })
                finish()
            }
        }
    }

    private val sheetAdapter = CardSheetAdapter(sheetAdapterListener)
    var numbers: List<ValueWithKind> = emptyList()

    /**
     * True for any title other than R.string.call_transfer, and passed on to updateProfileSheets.
     */
    private var styleAddPhone: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adjustActivityInsets(StatusStyle.dark, topBound = findViewById(R.id.appbar), bottomBound = rv, navigationBarStyle = NavigationStyle.settings)
        toolbar.configureBackNavigation(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })
        supportActionBar?.title = null

        // Must run before configure, which reads currentAccount, currentName and currentAvatar.
        currentAccount = fetchAccount(savedInstanceState)
        if (currentAccount.isEmpty()) {
            Log.e(TAG, "Current account is empty: $intent")
            finish()
        }
        savedInstanceState?.also {
            expanded = it.getBoolean(IS_EXPANDED)
        }

        // This default makes leaving by back navigation, or through the call-ended listener,
        // report RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED)
        // A missing title falls back to R.string.call_transfer. Launching with any other title id
        // sets styleAddPhone to true.
        val title = intent?.extras?.getInt(ARG_TITLE, R.string.call_transfer) ?: R.string.call_transfer
        styleAddPhone = title != R.string.call_transfer

        toolbar.title = getString(title)

        configure()

        // onCallEnded matches ended calls against this id, and onDestroy undoes the registration
        // made here.
        callId = intent.getStringExtra(ARG_CALL) ?: ""
        activeCalls.addListener(callsEventsHandler)
    }

    override fun onDestroy() {
        activeCalls.removeListener(callsEventsHandler)
        super.onDestroy()
    }

    private fun configure() {
        // checkNotNull throws IllegalStateException when the extras or the number list are
        // missing. From Android 13 (TIRAMISU) on, the typed overload is used, since the untyped
        // one is deprecated there.
        val numbers = checkNotNull(intent.extras?.run {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                getParcelableArrayList<ValueWithKind>(ARG_NUMBERS)
            else
                getParcelableArrayList(ARG_NUMBERS, ValueWithKind::class.java)
        })

        this.numbers = numbers

        // A missing name falls back to FullName.UNKNOWN, and a missing avatar falls back to an
        // empty string.
        numbers.updateProfileSheets(
            adapter = sheetAdapter,
            account = currentAccount,
            name = currentName ?: FullName.UNKNOWN,
            avatar = currentAvatar ?: "",
            styleAddPhone = styleAddPhone
        )
        rv.setCardSheetAdapter(sheetAdapter)
    }

    /**
     * Intent extras take priority when they carry a non-empty account. Otherwise the account,
     * avatar and name come from the saved state, and the result is an empty string when neither
     * source has an account. A name is built only when the first name is non-empty, while the last
     * name may stay null.
     */
    protected open fun fetchAccount(savedInstanceState: Bundle?): String {
        val currentAccount = intent?.extras?.getString(CURRENT_ACCOUNT)
        if (!currentAccount.isNullOrEmpty()) {
            currentAvatar = intent?.extras?.getString(CURRENT_AVATAR)
            currentName = intent?.extras?.getString(CURRENT_NAME_FIRST).takeIf { !it.isNullOrEmpty() }?.let {
                FullName(
                    firstName = it,
                    lastName = intent?.extras?.getString(CURRENT_NAME_LAST)
                )
            }
            return currentAccount
        }
        val savedAccount = savedInstanceState?.getString(CURRENT_ACCOUNT) ?: ""
        currentAvatar = savedInstanceState?.getString(CURRENT_AVATAR)
        currentName = savedInstanceState?.getString(CURRENT_NAME_FIRST).takeIf { !it.isNullOrEmpty() }?.let {
            FullName(
                firstName = it,
                lastName = savedInstanceState?.getString(CURRENT_NAME_LAST)
            )
        }
        return savedAccount
    }

    /**
     * Writes under the same keys that fetchAccount reads, so a recreated activity gets its account
     * back even when the intent lacks it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(CURRENT_ACCOUNT, currentAccount)
        outState.putString(CURRENT_AVATAR, currentAvatar)
        outState.putString(CURRENT_NAME_FIRST, currentName?.firstName)
        outState.putString(CURRENT_NAME_LAST, currentName?.lastName)
        outState.putBoolean(IS_EXPANDED, expanded)
        super.onSaveInstanceState(outState)
    }

    /**
     * The chat id is looked up through the roster and vcard storage and can be null.
     */
    override fun onSendSms(number: String) {
        openChatForSms(getSmsFaxChat(number), number)
    }

    private fun getSmsFaxChat(number: String): String? = getChatIdByPhoneNumber(
        number, Injekt.get<RosterStorage>(), Injekt.get<VcardStorage>()
    )

    private var callId = ""

    private val activeCalls: ActiveCallStorage = Injekt.get()

    /**
     * Only the end of a call matters here, and the other events are ignored.
     */
    private val callsEventsHandler = object : ActiveCallStorage.Listener {
        override fun onCallCreated(call: Call, requestId: Int?) {}
        override fun onCallsReordered() {}
        override fun onCallDurationChanged(call: Call) {}
        override fun onCallStatusChanged(old: Call, new: Call) {}

        override fun onCallEnded(callId: String, notificationId: String) {
            // The parameter shadows the field, so the activity's own callId is reached through the
            // qualified this.
            if (callId == this@PickContactNumberActivity.callId) finish()
        }
    }
}
