/*
 * Lets the user pick one SIP account from strings passed in as "account:password" and returns the
 * choice as the activity result. With one entry or none, onCreate selects immediately and finishes
 * without the user choosing. Otherwise LoginSelectSipFragment shows the list and reports the tap
 * back through doSipSelect. The other LoginWorkflow callbacks do nothing.
 */
package com.pelmebex.talker.login

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelmebex.talker.R
import ellevio.utils.ActivityWithResult
import ellevio.utils.enableBackAction
import ellevio.utils.getToolbar

class LoginSelectSipActivity : AppCompatActivity(), LoginWorkflow {

    override val type: Int = 0

    private var sipAccounts: MutableList<Pair<String, String>> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_select_sip)
        // The default result is canceled, so leaving by back or the toolbar without choosing
        // reports RESULT_CANCELED.
        setResult(RESULT_CANCELED)

        initSipAccounts()

        // Added only on first creation; after recreation the fragment manager restores the
        // fragment itself.
        if (savedInstanceState == null)
            LoginSelectSipFragment.instance(sipAccounts).also { fragment ->
                supportFragmentManager.beginTransaction().replace(
                    R.id.fragmentContainer,
                    fragment,
                    fragment.javaClass.name).commitNow()
            }

        getToolbar(this)?.also {
            enableBackAction(it, true)
            it.setNavigationOnClickListener { onBackPressed() }
        }
    }

    override fun doStateUpdate(changed: Boolean) {
        // ничего не делаем
    }

    override fun doActionNext() {
        // ничего не делаем
    }

    /**
     * Account and password go back in the RESULT_ACCOUNT and RESULT_PASSWORD extras.
     */
    override fun doSipSelect(sip: String, password: String) {
        setResult(RESULT_OK, Intent()
            .putExtra(RESULT_ACCOUNT, sip)
            .putExtra(RESULT_PASSWORD, password))
        finish() // в Activity воркфлоу заканчивается вместе с ней
    }

    private fun initSipAccounts() {
        // Splits at the first colon: "100:pw" gives ("100","pw"), and "a:b:c" gives ("a","b:c").
        // Without a colon, both halves are the whole string, since substringBefore and
        // substringAfter return the input when the delimiter is missing.
        sipAccounts = (intent.getStringArrayExtra(ARG_SIPS) ?: arrayOf<String>())
            .map { it.substringBefore(":") to it.substringAfter(":") }
            .toMutableList()

        // With no entries, ("", "") is returned with RESULT_OK.
        if (sipAccounts.size <= 1) {
            (sipAccounts.firstOrNull() ?: ("" to "")).also {
                doSipSelect(it.first, it.second)
            }
        }
    }

    companion object {
        private const val ARG_SIPS = "arg1"

        const val RESULT_ACCOUNT = "res1"
        const val RESULT_PASSWORD = "res2"

        /**
         * Each element of sips is expected in the account:password form that initSipAccounts
         * parses.
         */
        fun startForResult(activity: ActivityWithResult, sips: Array<String>, requestCode: Int) {
            activity.startActivityForResult2(Intent(activity, LoginSelectSipActivity::class.java)
                .putExtra(ARG_SIPS, sips), requestCode)
        }

    }
}
