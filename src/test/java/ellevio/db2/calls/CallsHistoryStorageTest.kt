/*
 * Feeds alice's calls from stubserver.BackendServer's seeded state into the registered
 * CallsRepository.SyncHandler, decoded from the JSON the server renders for her. It then opens
 * each call list's Room database on a worker thread to read what was written. Before each check,
 * await polls for an expected highest or lowest sid while idling the main looper. The checks cover
 * listing, the MISSED list, a text search, a read by sid and a deletion sync. Alice's
 * authorization is set before the sync and removed in the finally block, which also shuts the
 * worker down.
 */
package ellevio.db2.calls

import android.os.Looper
import androidx.room.Room
import ellevio.api.JsonMessage
import ellevio.messenger.AuthStorage
import ellevio.messenger.CallItem
import ellevio.messenger.CallListType
import ellevio.messenger.CallMessage
import ellevio.messenger.CallsHistoryFilter
import ellevio.messenger.CallsRepository
import ellevio.messenger.DeletedMessage
import ellevio.messenger.MsgKind
import ellevio.messenger.accountFromAbonentId
import ellevio.serialization.json
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Calls the server's history sync hands to the app's calls repository land in the Room databases
 * of each call list, and are read back, searched and removed there.
 */
@RunWith(RobolectricTestRunner::class)
class CallsHistoryStorageTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A single thread serves every Room access, and stored blocks on it with get().
     */
    private val worker = Executors.newSingleThreadExecutor()

    // a fresh storage on the list's database file, as after the app's restart; Room stays off the main thread
    private fun <T> stored(type: CallListType, read: LocalStorageImpl.() -> T): T = worker.submit<T> {
        // Each call builds a new Room instance on the list's file and closes it in finally, so
        // nothing stays open between reads.
        val room = Room.databaseBuilder(app, CallDatabase::class.java, "calls_$type.db").build()
        try { LocalStorageImpl(type, room.dao()).read() } finally { room.close() }
    }.get()

    /**
     * getBefore reports through a callback, and this helper relies on that callback having run
     * before getBefore returns, since otherwise result!! throws. Long.MAX_VALUE is the upper bound
     * and 10 is the limit, which covers the three synced calls.
     */
    private fun LocalStorageImpl.before(filter: CallsHistoryFilter): List<CallItem> {
        var result: List<CallItem>? = null
        getBefore(Long.MAX_VALUE, 10, filter) { _, calls, _, _ -> result = calls }
        return result!!
    }

    @Test
    fun syncedCallsAreStoredPerListSearchedAndRemoved() {
        // seed() fills the server state without starting the server, and only its accounts and
        // calls are used.
        val state = stubserver.BackendServer().seed().state
        val alice = state.accounts.first { it.login == "alice" }
        // the app tells its own leg of a call by the abonent id its account carries
        Injekt.get<AuthStorage>().updateEllevioAuthorization(alice.abonentId.accountFromAbonentId, "hash")
        try {
            // Bob's answered call, an outgoing call to Carol's phone, then Bob's missed call
            val calls = state.calls.filter { it.owner == alice.id }.map {
                // callJson renders each call as alice sees it, and decoding that as a JsonMessage
                // and calling toMessage gives the message the sync handler takes.
                json.decodeFromJsonElement(JsonMessage.serializer(), state.callJson(it, alice)).toMessage()
            }
            val sync = Injekt.get<CallsRepository.SyncHandler>()
            // The second argument is null because this sync carries no deletions.
            sync.handleSync(calls, null)

            // The sids follow the seeded order: [0] is Bob's answered call, [1] the outgoing call
            // to Carol and [2] Bob's missed call.
            val sids = calls.map { it.sid!! }
            // The two databases are written separately, so the wait needs both the top sid in ANY
            // and any call at all in MISSED.
            await { stored(CallListType.ANY) { getMax() } == sids.max() && stored(CallListType.MISSED) { getMax() } != null }
            // The ANY list holds all three calls, newest sid first.
            assertEquals(sids.sortedDescending(), stored(CallListType.ANY) { before(CallsHistoryFilter.EMPTY_ANY) }.map { it.message.sid })
            val missed = stored(CallListType.MISSED) { before(CallsHistoryFilter.empty(CallListType.MISSED)) }
            assertEquals(listOf(sids[2]), missed.map { it.message.sid })
            assertEquals(CallMessage.MangoCallState.MISSED, (missed.single().message as CallMessage).data.currentState)

            // The second field of the filter is a search text, and the digits of Carol's number
            // match only the outgoing call.
            val toCarol = stored(CallListType.ANY) { before(CallsHistoryFilter(CallListType.ANY, "9990000003", emptySet(), null)) }
            assertEquals(listOf(sids[1]), toCarol.map { it.message.sid })
            assertEquals(true, (toCarol.single().message as CallMessage).data.outgoing)
            // get reports through a callback as well, and 95 is the duration expected for the
            // answered call.
            assertEquals(95L, stored(CallListType.ANY) { var c: CallItem? = null; get(sids[0]) { c = it }; c }?.let { (it.message as CallMessage).data.duration })

            // The deletion names sids[0] and sids[1] with kind CALL.
            sync.handleSync(null, listOf(DeletedMessage("", null, MsgKind.CALL, sids[0], sids[1])))
            // Once the lowest stored sid is sids[2], both deletions have been applied.
            await { stored(CallListType.ANY) { getMin() } == sids[2] }
            assertEquals(listOf(sids[2]), stored(CallListType.ANY) { before(CallsHistoryFilter.EMPTY_ANY) }.map { it.message.sid })
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            worker.shutdown()
        }
    }

    /**
     * Polls done() for up to ten seconds, idling the main looper between tries. On timeout it
     * returns without failing, and the assertions after it report the problem.
     */
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until && !done()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
