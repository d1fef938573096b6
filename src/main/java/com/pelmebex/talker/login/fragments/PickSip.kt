/*
 * Shows a loading indicator while the SIP account list is fetched through
 * loginFlow.loginAuth.getSipList, then either goes straight to registration when there are zero or
 * one entries or fills a list view with account names for the user to pick. The fetched list is
 * cached in sipList, so a recreated view reuses it through a posted onListDone instead of fetching
 * again. prepareSipList can also be called before the view exists, with a one-shot completion that
 * is stored in onListDoneOnce and run on the UI handler once the list arrives.
 */
package com.pelmebex.talker.login.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentLogin2PicksipBinding
import com.pelmebex.talker.login.LoginFlow
import com.pelmebex.talker.login.LoginFragmentType
import ellevio.singletons.Log
import ellevio.utils.TAG
import ellevio.utils.uiHandler

class PickSip : LoginFragment() {

    override val type = LoginFragmentType.PICK_SIP
    override val title = R.string.login_select_sip_account

    private var fragmentView: FragmentLogin2PicksipBinding? = null
    private var sipList: List<String>? = null
    /**
     * Completion from prepareSipList; onListDone takes and clears it.
     */
    private var onListDoneOnce: (() -> Unit)? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        fragmentView = FragmentLogin2PicksipBinding.inflate(inflater, container, false)

        return fragmentView!!.root
    }


    override fun onDestroyView() {
        // Cleared so that a list arriving after the view is gone is only cached and no views are
        // touched.
        fragmentView = null
        super.onDestroyView()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val loginFlow = loginFlow ?: return
        val fragmentView = fragmentView ?: return

        fragmentView.list.visibility = View.GONE

        fragmentView.loadingIndicator.apply {
            visibility = View.VISIBLE
            setProgress(.7f, false)
        }

        val sipList = sipList
        if (sipList == null) {
            prepareSipList(loginFlow)
        } else
            // список уже получен: показываем его отложенно через post
            fragmentView.root.post { onListDone(sipList) }
    }


    fun prepareSipList(
        loginFlow: LoginFlow,
        completion: (() -> Unit)? = null
    ) {
        // A null completion keeps any callback stored earlier instead of clearing it.
        if (completion != null) onListDoneOnce = completion
        loginFlow.loginAuth.getSipList(::onError) { onListDone(it) }
    }


    fun onListDone(sipList: List<String>) {
        this.sipList = sipList
        val done = onListDoneOnce
        // Cleared before posting so a second result cannot run the same callback again; it still
        // runs even when the view is gone.
        onListDoneOnce = null
        uiHandler.post {
            done?.invoke()
        }

        val fragmentView = fragmentView ?: return

        fragmentView.loadingIndicator.visibility = View.GONE

        Log.d(TAG, "#login got ${sipList.size} sips")
        // Each entry is split at its first colon, e.g. "a:b:c" becomes ("a", "b:c"); an entry
        // without a colon gives itself for both parts.
        val list: List<Pair<String, String>> = sipList
            .map { it.substringBefore(":") to it.substringAfter(":") }
        // With no choice to make, registration opens directly: one entry uses that pair, and an
        // empty list uses ("nosip", "").
        if (list.size == 0 || list.size == 1) {
            val loginFlow = loginFlow ?: return
            loginFlow.showRegister(list.firstOrNull() ?: ("nosip" to ""))
            return
        }

        fragmentView.list.apply {
            adapter = ArrayAdapter(
                context,
                R.layout.fragment_login_select_sip_item,
                list.map { it.first }
            )
            onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    val loginFlow = loginFlow ?: return@OnItemClickListener
                    loginFlow.showRegister(list[position])
                }
            visibility = View.VISIBLE
        }
    }


    private fun onError(error: Throwable) {
        loginFlow?.showError(error)
    }
}
