package com.pelmebex.talker.main.master.contacts.device

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

class AccountAuthenticator : Service() {
    private var mAuthenticator: Authenticator = Authenticator(this)

    /**
     * The same authenticator binder is returned whatever the intent.
     */
    override fun onBind(intent: Intent): IBinder? {
        return mAuthenticator.iBinder
    }

    /**
     * Only addAccount and confirmCredentials answer, both with a null bundle; every other request
     * throws UnsupportedOperationException, so callers get no tokens, labels, features or property
     * editing.
     */
    class Authenticator(context: Context) : AbstractAccountAuthenticator(context) {

        override fun editProperties(r: AccountAuthenticatorResponse, s: String): Bundle {
            throw UnsupportedOperationException()
        }

        override fun addAccount(r: AccountAuthenticatorResponse, s: String, s2: String,
                                strings: Array<String>, bundle: Bundle): Bundle? {
            return null
        }

        override fun confirmCredentials(r: AccountAuthenticatorResponse, account: Account,
                                        bundle: Bundle): Bundle? {
            return null
        }

        override fun getAuthToken(r: AccountAuthenticatorResponse, account: Account,
                                  s: String, bundle: Bundle): Bundle {
            throw UnsupportedOperationException()
        }

        override fun getAuthTokenLabel(s: String): String {
            throw UnsupportedOperationException()
        }

        override fun updateCredentials(r: AccountAuthenticatorResponse, account: Account,
                                       s: String, bundle: Bundle): Bundle {
            throw UnsupportedOperationException()
        }

        override fun hasFeatures(r: AccountAuthenticatorResponse, account: Account,
                                 strings: Array<String>): Bundle {
            throw UnsupportedOperationException()
        }
    }
}
