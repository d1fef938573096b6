/*
 * Walks SupportTickets through create, list, comment and a lookup of an unknown ticket against a
 * seeded local BackendServer after a messenger sign-in. Suspend calls go through the private run
 * helper. It runs them on Dispatchers.IO while await idles the main looper, and returns a Result.
 * refreshTickets and addComment are awaited through their observable state instead. The ticket
 * created first is the one listed, commented on and read back by id.
 */
package ellevio.mango.tickets

import ellevio.api.tickets.SupportTickets
import ellevio.api.tickets.Ticket
import ellevio.api.tickets.TicketCategory
import ellevio.errors.EllevioApiException
import ellevio.mango.await
import ellevio.mango.signInMessenger
import ellevio.messenger.AuthStorage
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** Support tickets through the app's SupportTickets against the back-end stand-in: create, list, comment, and an unknown ticket. */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class SupportTicketsImplTest {
    /** Runs [block] off the main thread while the main looper is idled, as the app's queue answers there. */
    private fun <T> run(block: suspend () -> T): Result<T> {
        // runCatching inside async turns a failure into a Result, so getCompleted returns it
        // instead of throwing.
        val job = GlobalScope.async(Dispatchers.IO) { runCatching { block() } }
        await { job.isCompleted }
        // getCompleted may only be called once the Deferred is complete, which the await has just
        // ensured.
        return job.getCompleted()
    }

    @Test
    fun createListCommentAndFail() {
        val backend = stubserver.BackendServer().seed().start()
        backend.pointApp(RuntimeEnvironment.getApplication())
        val authStorage = Injekt.get<AuthStorage>()
        val tickets = Injekt.get<SupportTickets>()
        try {
            signInMessenger(backend)
            // getOrThrow rethrows a failed create, and !! fails if it returned no id.
            val id = run { tickets.create(TicketCategory.ServiceMisc, "Calls drop after a minute", null) }.getOrThrow()!!

            tickets.refreshTickets()
            // Waits until the list's value holds a successful, non-empty result.
            await { tickets.tickets.value?.valueIfSuccess()?.isNotEmpty() == true }
            val short = tickets.shortTicket(id)!!
            assertEquals(TicketCategory.ServiceMisc, short.category)
            // The subject is expected to be the category's title, not the message text passed to
            // create.
            assertEquals(TicketCategory.ServiceMisc.title, short.subject)

            val job = tickets.addComment(id, "Still dropping", null)
            await { job.isCompleted }
            // Dropping empty entries leaves only tickets with comments still sending; none should
            // remain once the job is done.
            assertEquals(emptyMap<String, Any>(), tickets.sendingComments.value.filterValues { it.isNotEmpty() })
            val ticket: Ticket = run { tickets.ticket(id).first()!! }.getOrThrow()
            assertEquals("Calls drop after a minute", ticket.message)
            assertEquals(listOf("Still dropping"), ticket.comments!!.map { it.message })

            // a ticket the server doesn't know: the flow fails with the mapped error
            val failure = run { tickets.ticket("t-unknown").first() }.exceptionOrNull()
            // The failure's text is the assertion message, so an unexpected exception shows in the
            // report.
            assertTrue("$failure", failure is EllevioApiException.NotFound)
        } finally {
            authStorage.deauthorize(false)
            backend.stop()
        }
    }
}
