/*
 * Exposes an account authenticator to the Android account framework through a bound service:
 * onBind hands out the binder of one Authenticator created with the service instance. The
 * authenticator does no real work: adding an account and confirming credentials return null, and
 * every other callback throws UnsupportedOperationException.
 */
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
    /**
     * Created along with the service, so every bind to this instance returns the same
     * authenticator's binder.
     */
    private var mAuthenticator: Authenticator = Authenticator(this)

    override fun onBind(intent: Intent): IBinder? {
        return mAuthenticator.iBinder
    }

    class Authenticator(context: Context) : AbstractAccountAuthenticator(context) {

        override fun editProperties(response: AccountAuthenticatorResponse, accountType: String): Bundle {
            // This callback and the others that throw reject the request instead of returning a
            // result bundle.
            throw UnsupportedOperationException()
        }

        override fun addAccount(response: AccountAuthenticatorResponse, accountType: String, authTokenType: String,
                                requiredFeatures: Array<String>, options: Bundle): Bundle? {
            // Returns no result bundle and starts no account-creation flow; confirmCredentials
            // below does the same.
            return null
        }

        override fun confirmCredentials(response: AccountAuthenticatorResponse, account: Account,
                                        options: Bundle): Bundle? {
            return null
        }

        override fun getAuthToken(response: AccountAuthenticatorResponse, account: Account,
                                  authTokenType: String, options: Bundle): Bundle {
            throw UnsupportedOperationException()
        }

        override fun getAuthTokenLabel(authTokenType: String): String {
            throw UnsupportedOperationException()
        }

        override fun updateCredentials(response: AccountAuthenticatorResponse, account: Account,
                                       authTokenType: String, options: Bundle): Bundle {
            throw UnsupportedOperationException()
        }

        override fun hasFeatures(response: AccountAuthenticatorResponse, account: Account,
                                 features: Array<String>): Bundle {
            throw UnsupportedOperationException()
        }
    }
}
