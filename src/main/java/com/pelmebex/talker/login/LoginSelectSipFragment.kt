/*
 * Lists SIP account names and, on a tap, passes that account and its password to the hosting
 * activity through LoginWorkflow.doSipSelect. instance() stores names and passwords as two
 * parallel string arrays in the arguments, and onViewCreated zips them back into pairs.
 */
package com.pelmebex.talker.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.pelmebex.talker.R

class LoginSelectSipFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_login_select_sip, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Guarantees a Bundle, so missing arrays fall back to empty and the list is simply empty.
        if (arguments == null) arguments = Bundle()
        val fragArgs = arguments as Bundle
        val context = requireActivity()
        val accountsArray = fragArgs.getStringArray(ARG_ACCOUNTS) ?: arrayOf()
        val passwordsArray = fragArgs.getStringArray(ARG_PASSWORDS) ?: arrayOf()
        // zip stops at the shorter array, so extra entries in either array are dropped; instance()
        // always writes equal lengths.
        val items = accountsArray.zip(passwordsArray)

        view.findViewById<ListView>(R.id.list).run {
            adapter = ArrayAdapter(context,
                R.layout.fragment_login_select_sip_item,
                items.map { it.first })
            // position indexes items in the same order the adapter was built from.
            setOnItemClickListener { _, _, position, _ ->
                items[position].let {
                    (this@LoginSelectSipFragment.context as? LoginWorkflow)?.doSipSelect(it.first, it.second)
                }
            }
        }
    }


    companion object {
        private const val ARG_ACCOUNTS = "arg1"
        private const val ARG_PASSWORDS = "arg2"

        /**
         * Splits each pair into the two parallel arrays read back in onViewCreated.
         */
        fun instance(sipList: List<Pair<String, String>>) = LoginSelectSipFragment().apply {
            arguments = Bundle().apply {
                putStringArray(ARG_ACCOUNTS, sipList.map { it.first }.toTypedArray())
                putStringArray(ARG_PASSWORDS, sipList.map { it.second }.toTypedArray())
            }
        }
    }
}
