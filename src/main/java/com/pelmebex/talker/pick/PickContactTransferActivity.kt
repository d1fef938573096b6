/*
 * Lets the user pick a contact number to transfer a call to. select launches this picker for a
 * result with the call id under "arg1". Choosing a number returns RESULT_OK carrying callId under
 * "arg1", plus the name and number under ARG_PICKED_NAME and ARG_PICKED_NUMBER, then finishes.
 */
package com.pelmebex.talker.pick

import android.content.Intent

import androidx.fragment.app.Fragment

import com.pelmebex.talker.R

import ellevio.utils.FragmentWithResult

class PickContactTransferActivity : PickContactBaseActivity() {
    companion object {
        fun select(fragment: FragmentWithResult, callId: String, requestId: Int) {
            val context = (fragment as Fragment).requireActivity()
            val intent = Intent(context, PickContactTransferActivity::class.java)
                .putExtra("arg1", callId)
            fragment.startActivityForResult2(intent, requestId)
        }

        /**
         * The caller reads these result keys, and the name may be null.
         */
        const val ARG_PICKED_NAME = "res1"
        const val ARG_PICKED_NUMBER = "res2"
    }

    override val titleResId: Int
        get() = R.string.call_transfer
    override val pickByNumberResId: Int
        get() = R.string.pick_contactlist_transfer_by_number

    override fun doSelectPhone(number: String, name: String?) {
        setResult(RESULT_OK, Intent()
            .putExtra("arg1", callId)
            .putExtra(ARG_PICKED_NAME, name)
            .putExtra(ARG_PICKED_NUMBER, number)
        )
        finish()
    }
}
