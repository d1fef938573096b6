/*
 * Looks up company names for phone numbers, first in a local database and then on the server.
 * Database reads and writes run on the database's queue. The server request starts on the UI
 * thread, and listeners hear of results through the notifier on the UI thread. The shared fetching
 * set keeps a number that is already being fetched from being requested a second time.
 */
package ellevio.db

import android.content.Context
import java.util.Collections
import java.util.concurrent.TimeUnit
import ellevio.classes.Storage
import ellevio.messenger.CompanyInfoProvider
import ellevio.messenger.ServerMiscInfo
import ellevio.singletons.Log
import ellevio.utils.async
import ellevio.utils.doAsyncResult
import ellevio.utils.getFindPhone
import ellevio.utils.uiThread

class CompanyInfoStorageImpl(val ctx: Context, internal val dataSource: ServerMiscInfo)
    : Storage<CompanyInfoProvider.Listener, CompanyInfoStorageNotifier>(CompanyInfoStorageNotifier()), CompanyInfoProvider
{
    companion object {
        val TAG = CompanyInfoStorageImpl::class.java.name
    }

    // Numbers whose company name is currently being looked up on the server
    internal val fetching: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())
    internal val db = CompanyInfoDatabase(ctx)


    override fun fetchCompanyByNumber(number: String) {
        async(db.queue) {
            // Numbers that getFindPhone rejects are dropped silently, with no lookup and no
            // notification.
            val findPhone = getFindPhone(number) ?: return@async
            if (fetching.contains(findPhone))
                return@async

            val cachedName = db.use { db.nameByNumber(this, findPhone) }
            if (!cachedName.isNullOrEmpty()) {
                Log.d(TAG, "#yellop cachedName = $cachedName")
                // Listeners get the caller's original number, not the normalized findPhone key.
                uiThread { this@CompanyInfoStorageImpl.notifier.notifyCompanyName(number, cachedName) }
                return@async
            }
            Log.d(TAG, "#yellop - fetching $findPhone")
            // Marked before the request so repeat calls for this number return early at the check
            // above.
            fetching.add(findPhone)
            uiThread {
                this@CompanyInfoStorageImpl.dataSource.fetchCompanyByPhone(findPhone) {
                    Log.d(TAG, "#yellop - fetched $findPhone = ${it.fullname}")
                    // Cleared before the blank check, so an empty reply still allows a later
                    // retry.
                    fetching.remove(findPhone)
                    // Null or blank names are neither cached nor reported.
                    val fullname = it.fullname?.let { if (it.isBlank()) null else it } ?: return@fetchCompanyByPhone
                    this@async.async(this@CompanyInfoStorageImpl.db.queue) {
                        db.use { db.put(this, findPhone, fullname) }
                        uiThread { this@CompanyInfoStorageImpl.notifier.notifyCompanyName(number, fullname) }
                    }
                }
            }
        }
    }

    override fun getCompanyByNumber(number: String): String? {
        val findPhone = getFindPhone(number) ?: return null
        // Blocks the caller for up to two seconds; a timeout or any other exception yields null.
        return doAsyncResult(executorService = db.queue) { db.use { db.nameByNumber(this, findPhone) } }.let { future ->
            try { future.get(2, TimeUnit.SECONDS) } catch (e: Exception) { null }
        }
    }

    override fun eraseAll() {
        async(db.queue) {
            ctx.deleteDatabase(CompanyInfoDatabase.DATABASE_NAME)
        }
    }
}
