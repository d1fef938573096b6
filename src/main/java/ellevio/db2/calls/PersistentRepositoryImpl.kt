package ellevio.db2.calls

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import ellevio.messenger.CallItem
import ellevio.messenger.CallListType
import ellevio.messenger.CallMessage
import ellevio.messenger.CallsHistoryFilter
import ellevio.messenger.CallsRepository
import ellevio.utils.async
import ellevio.utils.uiThread

/**
 * Репозиторий истории звонков с доступом к локальному и удалённому стораджу.
 * Звонок по идентификатору ищется сначала в локальном стораже, затем на сервере.
 */
internal class PersistentRepositoryImpl(type: CallListType, store: CallsRepository.MutableStorage, local: CallsRepository.Storage, remote: CallsRepository.Storage)
    : OnlineRepositoryImpl(type, store, local, remote), CallsRepository.PersistentRepository {

    override fun isValidCall(call: CallItem): Boolean {
        return call.isValidCall(type)
    }

    /** Очистка данных и уведомение об этом слушателей.
     * Очистка происходит по очереди: серверный стораж, локальный стораж, локальная база */
    override fun cleanUp() {
        // Steps run in order on queue: server storage, local storage, then the local database.
        // Listeners are notified only after all three are done.
        async(queue) {
            remote.cleanUp()
            local.cleanUp()
            store.cleanUp()
            uiThread {
                // The range from 0 to Long.MAX_VALUE covers every sid, so listeners treat the
                // whole list as removed.
                notifier.onRemoved(0, Long.MAX_VALUE)
            }
        }
    }

    /** Запрос звонка по идентификатору.
     * Если нужной записи нет в локальном стораже, она запрашивается с сервера.
     * @param sid идентификатор звонка
     * @param callback запрошенный звонок в случае успеха, null в случае неудачи или отсутствия такой записи на сервере. */
    override fun get(sid: Long, callback: (CallItem?) -> Unit) {
        async(queue) {
            local.get(sid) { item: CallItem? ->
                if (item != null) {
                    uiThread {
                        callback(item)
                    }
                } else {
                    // The server is asked only when local storage returns null. The callback runs
                    // on the UI thread either way.
                    remote.get(sid) { call ->
                        uiThread {
                            callback(call)
                        }
                    }
                }
            }
        }
    }

    /** Запрос локального звонка по аккаунту чата ВКС */
    override fun getLocal(vksChatAccount: String, callback: (CallItem?) -> Unit) {
        async(queue) {
            local.get(vksChatAccount) { call ->
                uiThread {
                    callback(call)
                }
            }
        }
    }

    /** Запрос последней записи с идентификатором контекста ВКЦ  */
    override suspend fun getRecentCall(contextId: String): CallItem? {
        // A context id that does not parse as Long yields null without touching storage.
        val id = contextId.toLongOrNull() ?: return null
        val list = suspendCoroutine<List<CallItem>?> { cont ->
            async(queue) {
                // Only the ten newest local calls are searched, so an older call with this context
                // id gives null. The coroutine resumes with whatever list the storage listener
                // passes.
                local.getBefore(Long.MAX_VALUE, 10, CallsHistoryFilter.EMPTY_ANY) { _, items, _, _ ->
                    cont.resume(items)
                }
            } // async
        }

        return list?.find {
            val message = it.message as? CallMessage
            message?.data?.contextId == id
        }
    }

    /** Запрос удалённого звонка по идентификатору.
     * Запрос к серверному хранилищу.
     * @param sid идентификатор звонка
     * @param callback запрошенный звонок в случае успеха, null в случае неудачи или отсутствия такой записи на сервере. */
    override fun getRemote(sid: Long, callback: (CallItem?) -> Unit) {
        async(queue) {
            remote.get(sid) { call ->
                uiThread {
                    callback(call)
                }
            }
        }
    }

    /** В хранилище сохраняются только звонки, полученные с сервера */
    override fun onSaveToStore(calls: List<CallItem>, remote: Boolean) {
        // Calls coming from local storage are dropped here, so the store receives only server
        // results.
        if (remote) {
            super.onSaveToStore(calls, remote)
        }
    }

    /** filter - всегда пустой или null */
    override fun getBefore(beforeId: Long, limit: Int, filter: CallsHistoryFilter?) {
        // A filter with a query, numbers or a period throws IllegalArgumentException. A null or
        // empty filter passes.
        require(filter == null || filter.query.isEmpty() && filter.numbers.isEmpty() && filter.period == null)
        super.getBefore(beforeId, limit, filter)
    }

} // PersistentRepositoryImpl
