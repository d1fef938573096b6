/*
 * Lets the user pick a contact number to invite into an ongoing group call. The companion's select
 * starts this picker for a result from a fragment and passes the call id. A picked number opens
 * GroupCallInviteDialog under request code 3, and any result from that dialog other than a cancel
 * closes the picker.
 */
package com.pelmebex.talker.pick

import android.content.Intent

import androidx.fragment.app.Fragment

import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.call.GroupCallInviteDialog

import ellevio.messenger.ActiveCallStorage
import ellevio.utils.FragmentWithResult

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class PickContactGroupcallActivity : PickContactBaseActivity() {
    companion object {
        fun select(fragment: FragmentWithResult, callId: String, requestId: Int) {
            val context = (fragment as Fragment).requireActivity()
            val intent = Intent(context, PickContactGroupcallActivity::class.java)
                .putExtra("arg1", callId)
            fragment.startActivityForResult2(intent, requestId)
        }
    }

    override val titleResId = R.string.groupcall_add_member_title
    override val pickByNumberResId = R.string.groupcall_add_by_number

    override fun doSelectPhone(number: String, name: String?) {
        // A blank number, an unknown call id or an ended call does nothing, so the picker stays
        // open.
        val call = Injekt.get<ActiveCallStorage>().callById(callId)
        if (number.isNotBlank() && call != null && !call.isEnded()) {
            // request code 3 identifies the invite dialog result
            GroupCallInviteDialog.show(this, 3, callId, number, name)
        }
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Cancelling the dialog keeps the picker open for another choice. Other request codes
            // go to the base class.
            3 ->
                if (resultCode != RESULT_CANCELED) {
                    finish()
                }
            else ->
                super.onActivityResult2(requestCode, resultCode, data)
        }
    }
}
