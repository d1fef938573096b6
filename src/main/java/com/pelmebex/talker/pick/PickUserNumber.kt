/*
 * Shows the user's own SIP accounts and phone numbers so one can be picked for the call whose id
 * arrives in the intent, and returns the pick to the fragment that started it. `select` starts it
 * for a result. `onCreate` presets a cancelled result, registers for call events and builds the
 * list, finishing at once when there is only one entry. A chosen number comes back with the call
 * id. The screen also closes if that call ends while it is open, and `onDestroy` unregisters the
 * listener.
 */
package com.pelmebex.talker.pick

import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityPickUserNumberBinding
import ellevio.api.myAccount
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.Call
import ellevio.messenger.VcardStorage
import ellevio.ui.elements.MaterialScrollBar
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.FragmentWithResult
import ellevio.utils.SpacingItemDecoration
import ellevio.utils.configureBackNavigation
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class PickUserNumber: AppCompatActivity() {

    companion object {

        const val ARG_CALL = "arg1"
        const val RESULT_PHONE = "res1"

        fun select(fragment: FragmentWithResult, callId: String, requestId: Int) {
            // The cast needs the `FragmentWithResult` to also be a `Fragment`; otherwise it throws
            // `ClassCastException`.
            val intent = Intent((fragment as Fragment).requireActivity(), PickUserNumber::class.java)
                .putExtra(ARG_CALL, callId)
            fragment.startActivityForResult2(intent, requestId)
        }

    }

    private lateinit var binding: ActivityPickUserNumberBinding

    private val vcardStorage: VcardStorage = Injekt.get()
    private val activeCalls: ActiveCallStorage = Injekt.get()

    private var callId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPickUserNumberBinding.inflate(layoutInflater)
        setContentView(binding.root)
        adjustActivityInsets(StatusStyle.dark, null, binding.toolbar, binding.contactList,
            false, NavigationStyle.light)

        configureBackNavigation(binding.toolbar, this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })

        supportActionBar?.title = resources.getString(R.string.call_flip)

        // Preset so that leaving through back navigation, or closing because the call ended,
        // reports a cancel. Only `doSelect` overrides this.
        setResult(RESULT_CANCELED)

        // A missing extra falls back to an empty string rather than null, so the end-of-call
        // comparison below needs no null check.
        callId = intent.getStringExtra(ARG_CALL) ?: ""

        // Paired with `removeListener` in `onDestroy`. That still runs when `configureContactList`
        // finishes the activity during `onCreate`.
        activeCalls.addListener(callsEventsHandler)

        configureContactList()
    }

    override fun onDestroy() {
        activeCalls.removeListener(callsEventsHandler)
        super.onDestroy()
    }

    private fun doSelect(number: String) {
        // The call id goes back with the number, so the caller can tell which call the choice
        // applies to.
        setResult(RESULT_OK, Intent().putExtra(ARG_CALL, callId).putExtra(RESULT_PHONE, number))
        finish()
    }

    private val callsEventsHandler = object : ActiveCallStorage.Listener {
        override fun onCallEnded(callId: String, notificationId: String) {
            // The parameter shadows the field, so the qualified `this` is needed to compare
            // against the activity's own call id.
            if (callId == this@PickUserNumber.callId) {
                finish()
            }
        }
        override fun onCallCreated(call: Call, requestId: Int?) {
        }
        override fun onCallDurationChanged(call: Call) {
        }
        override fun onCallStatusChanged(old: Call, new: Call) {
        }
        override fun onCallsReordered() {
        }
    }

    private fun configureContactList() {
        val userNumbers = UserNumbersAdapter(vcardStorage.vcard(myAccount), object : UserNumbersAdapter.Listener {
            override fun onSelect(number: String) {
                doSelect(number)
            }
        })
        // With exactly one entry there is nothing to choose. For example, if only the user's own
        // SIP account is listed, it is returned at once and the list is never shown.
        if (userNumbers.items.size == 1) {
            doSelect(userNumbers.items[0].number)
            return
        }
        binding.contactList.apply {
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(context).apply {
                recycleChildrenOnDetach = true
            }
            itemAnimator = null
            adapter = userNumbers
            MaterialScrollBar.addTo(this, binding.scrollBar, false, null)
            addItemDecoration(SpacingItemDecoration(context))
        }
    }

}
