/*
 * Hosts a contacts sync adapter in a bound service. When the system binds, onBind returns the
 * binder of one lazily created adapter kept in the companion object. The adapter's sync callback
 * delegates to performSync, which only logs the account. A cancellation thrown during a sync is
 * logged and not rethrown.
 */
package com.pelmebex.talker.main.master.contacts.device

import android.accounts.Account
import android.accounts.OperationCanceledException
import android.app.Service
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Context
import android.content.Intent
import android.content.SyncResult
import android.os.Bundle
import android.os.IBinder
import android.util.Log

class ContactsSyncAdapterService : Service() {
    /**
     * The true argument is autoInitialize.
     */
    private class SyncAdapterImpl(private val mContext: Context) : AbstractThreadedSyncAdapter(mContext, true) {
        override fun onPerformSync(account: Account, extras: Bundle, authority: String, provider: ContentProviderClient, syncResult: SyncResult) {
            try {
                performSync(mContext, account, extras, authority, provider, syncResult)
            } catch (e: OperationCanceledException) {
                Log.e(TAG, "SyncAdapterImpl", e)
            }
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return getSyncAdapter().syncAdapterBinder
    }

    /**
     * The adapter is created on the first bind and reused for later binds, because it is stored in
     * the companion object.
     */
    private fun getSyncAdapter(): SyncAdapterImpl {
        if (sSyncAdapter == null) sSyncAdapter = SyncAdapterImpl(this)
        return sSyncAdapter!!
    }

    companion object {
        private const val TAG = "ContactsSyncAdapterService"
        private var sSyncAdapter: SyncAdapterImpl? = null

        /**
         * Declared to throw the cancellation caught in onPerformSync. The body writes one debug
         * log line and nothing else.
         */
        @Throws(OperationCanceledException::class)
        private fun performSync(context: Context, account: Account, extras: Bundle, authority: String, provider: ContentProviderClient, syncResult: SyncResult) {
            Log.d(TAG, "virtual performSync $account ")
        }
    }
}
