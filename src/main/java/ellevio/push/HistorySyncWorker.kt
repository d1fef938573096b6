/*
 * Syncs one chat's history in the background, but only while the session is offline and the user
 * is authorized. startWork asks local storage for its newest stored record to pick a starting sid,
 * then requests the server history from that point. A HistorySyncListener is registered on local
 * storage and holds the future's completer. releaseListener drops the listener, either from
 * onStopped or on an exception. getLatest answers through a callback, so a stop that lands before
 * the callback leaves the field null, and the future is then cancelled.
 */
package ellevio.push

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import ellevio.messenger.AuthStorage
import ellevio.messenger.ChatStorage
import ellevio.messenger.HistoryStore
import ellevio.messenger.LocalHistoryStorage
import ellevio.messenger.ServerHistory
import ellevio.messenger.Session
import ellevio.singletons.Log
import ellevio.utils.generateUniqueInt
import ellevio.utils.uiHandler
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class HistorySyncWorker(ctx: Context, params: WorkerParameters): ListenableWorker(ctx, params) {

    /**
     * Id from generateUniqueInt that tags every log line and is passed to both the listener and
     * requestChatHistory.
     */
    private val taskId = generateUniqueInt()

    companion object {
        const val TAG = "HistorySyncWorker"
        const val KEY_CHAT = "chatId"
    }

    private var localHistoryListener: HistorySyncListener? = null

    private fun releaseListener() {
        Log.d(TAG, "#$taskId #releaseListener")
        // The listener is released on the UI thread, but the field is cleared at once on the
        // calling thread, so a later getLatest callback already sees null.
        localHistoryListener?.let { listener -> uiHandler.post { listener.release() } }
        localHistoryListener = null
    }

    override fun onStopped() = releaseListener()

    private fun setCredentials(): Boolean =
        Injekt.get<AuthStorage>().isAuthorized

    override fun startWork(): ListenableFuture<Result> {
        // A missing chat id becomes an empty string rather than failing the work.
        val chatId = inputData.getString(KEY_CHAT) ?: ""

        Log.d(TAG, "#$taskId #requestChatHistory $chatId")

        return CallbackToFutureAdapter.getFuture { completer ->
            try {
                if (Injekt.get<Session>().isOnline) {
                    Log.d(TAG, "#$taskId #setCancelled (session is online) $chatId")
                    return@getFuture completer.setCancelled()
                }

                if (!setCredentials()) {
                    Log.d(TAG, "#$taskId #setCancelled (is not authorized) $chatId")
                    return@getFuture completer.setCancelled()
                }

                localHistoryListener = HistorySyncListener(taskId, completer, chatId)
                val localHistoryStorage = Injekt.get<LocalHistoryStorage>()

                localHistoryStorage.getLatest(chatId, null, 1) { oid, records, view ->
                    val lastSid = view.firstOrNull()?.sid
                        ?: Injekt.get<ChatStorage>()[chatId]?.lastMessage?.sid
                        ?: 0L

                    localHistoryListener?.let {
                        localHistoryStorage.addListener(it)
                        Log.d(TAG, "#$taskId #requestChatHistory $chatId, $lastSid")
                        val serverHistory = Injekt.get<ServerHistory>()
                        serverHistory.requestChatHistory(HistoryStore.CHAT, chatId, lastSid, taskId)
                    } ?: run {
                        Log.d(TAG, "#$taskId #setCancelled localHistoryListener is null $chatId")
                        completer.setCancelled()
                    }
                }
            } catch (e: Throwable) {
                // Any failure before the callback is registered clears the listener and fails the
                // future with the thrown error.
                releaseListener()
                Log.i(TAG, "#$taskId #setException $e")
                completer.setException(e)
            }
        }
    }
}
