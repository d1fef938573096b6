/*
 * Declares the contracts for a call-history repository. A MediatorRepository, which also tracks
 * the missed-call count, hands out one PersistentRepository per CallListType and creates or
 * releases FilteredRepository instances tied to a UIListener. Each online repository takes in sync
 * batches and single-call session updates and reports changes to its UIListeners as sid ranges. It
 * is backed by a Storage that delivers pages through a callback, and a MutableStorage adds writes
 * and sid-range queries.
 */
package ellevio.messenger

import ellevio.classes.TaskState

interface CallsRepository {

    interface MediatorRepository : CallsRepository.MissedRepository {
        fun getPersistent(type: CallListType): PersistentRepository
        /**
         * Each filtered repository is created together with the UIListener that will receive its
         * results.
         */
        fun newFiltered(type: CallListType, listener: OnlineRepository.UIListener): FilteredRepository
        /**
         * Takes back both the repository returned by newFiltered and a UIListener.
         */
        fun removeFiltered(item: FilteredRepository, listener: OnlineRepository.UIListener)
        /**
         * allowLocalHistory defaults to true, so a call with only sid and callback has it enabled.
         */
        fun getOne(sid: Long, allowLocalHistory: Boolean = true, callback: (CallItem?) -> Unit)
        fun getOne(vksChatAccount: String, callback: (CallItem?) -> Unit)
        fun cleanUp()
    }

    interface PersistentRepository : OnlineRepository {
        fun getLocal(vksChatAccount: String, callback: (CallItem?) -> Unit)
        fun getRemote(sid: Long, callback: (CallItem?) -> Unit)
        suspend fun getRecentCall(contextId: String): CallItem?
    }

    interface MissedRepository {
        fun addListener(listener: Listener)
        fun removeListener(listener: Listener)
        fun getMissedCallsCount(): Int
        fun setMissedCallsCount(count: Int)
        fun resetMissedCallsCount(onReset: (Long?) -> Unit)
        /**
         * A fun interface, so a count listener can be passed as a lambda.
         */
        fun interface Listener {
            fun onMissedCallsCountChanged(missedCallsCount: Int)
        }
    }

    interface FilteredRepository : OnlineRepository

    interface OnlineRepository : Cleanable, SyncHandler, SessionHandler {
        fun addListener(listener: UIListener)
        fun removeListener(listener: UIListener)
        fun get(sid: Long, callback: (CallItem?) -> Unit)
        /**
         * The filter is nullable here, unlike Storage.getBefore, which requires one; the call
         * returns nothing to its caller.
         */
        fun getBefore(beforeId: Long, limit: Int, filter: CallsHistoryFilter?)

        /**
         * One registered object gets request state and results, errors, sync-driven changes and
         * session add, remove and update events.
         */
        interface UIListener : SyncHandler.Listener, SessionHandler.Listener {
            fun onRequestState(state: TaskState)
            fun onChangedByRequest(minSid: Long, maxSid: Long, calls: List<CallItem>)
            fun onError(error: String)
        }
    }

    interface SessionHandler {

        interface Listener {
            fun onAdded(call: CallItem)
            fun onRemoved(minSid: Long, maxSid: Long)
            fun onUpdated(call: CallItem)
        }

        fun handleUpdate(call: CallItem)
        fun handleRemove(minSid: Long, maxSid: Long)
    }

    interface SyncHandler {

        fun interface Listener {
            fun onChangedByOnline(minSid: Long, maxSid: Long, calls: List<CallItem>)
        }

        /**
         * Both lists are nullable, so a sync can carry only additions, only removals, or neither.
         */
        fun handleSync(updatedOrAdded: List<Message>?, removed: List<DeletedMessage>?)
    }

    interface Storage : Cleanable {
        fun getBefore(beforeId: Long, limit: Int, filter: CallsHistoryFilter, callback: Listener)
        fun get(vksChatAccount: String, callback: (CallItem?) -> Unit)
        fun get(sid: Long, callback: (CallItem?) -> Unit)

        fun interface Listener {
            // Called with the page's beforeId; calls and theOldest are nullable, and done is a
            // separate flag.
            fun callback(beforeId: Long, calls: List<CallItem>?, theOldest: Boolean?, done: Boolean)
            companion object {
                // A listener that does nothing, for callers that do not need the result.
                val EMPTY = Listener { _, _, _, _ -> }
            }
        }

    }

    interface MutableStorage : Storage {
        fun insertOrUpdate(calls: List<CallItem>)
        /**
         * Unlike the list overload, the single-call variant returns a Boolean.
         */
        fun insertOrUpdate(call: CallItem): Boolean
        fun updateIfExists(call: CallItem): Boolean
        fun removePeriod(minSid: Long, maxSid: Long): Boolean
        fun getMin(): Long?
        fun getMax(): Long?
        fun getBetween(minSid: Long, maxSid: Long): List<CallItem>
    }

    interface Cleanable {
        fun cleanUp()
    }

    interface Validator {
        /**
         * Tests one call against a CallsHistoryFilter.
         */
        fun isValid(call: CallItem, filter: CallsHistoryFilter): Boolean
    }



}
