/*
 * Runs DetachedApi against a com.sun.net.httpserver server on a free loopback port, with a
 * listener that lets every endpoint run. The server's /api context replies from per-path queues
 * filled by answer. withQueue points serverApi.URI_API_BASE at the server, stores an
 * authorization, starts the queue and runs the test. Afterwards it stops the queue, removes the
 * authorization and stops the server, in that order. Every request's path and body are recorded so
 * hits can count attempts per path. await advances the Robolectric clock in 50 ms steps, letting
 * delayed retries run, and fails after fifteen seconds.
 */
package ellevio.http

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import ellevio.api.DetachedApi
import ellevio.errors.ApiException
import ellevio.errors.NetworkException
import ellevio.messenger.AuthStorage
import ellevio.messenger.CompanyInfo
import ellevio.serverApi
import java.net.InetAddress
import java.time.Duration
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** The app's API queue (DetachedApi, as MessengerImpl builds it) against a local HTTP server that answers as told. */
@RunWith(RobolectricTestRunner::class)
class HttpQueueTest {
    /** Answers (status to body) to give, by path; a path with none left gets 404. */
    private val answers = ConcurrentHashMap<String, ConcurrentLinkedQueue<Pair<Int, String>>>()
    /**
     * Each entry is the path, a space and the request body, recorded before the answer is taken.
     */
    private val requests = CopyOnWriteArrayList<String>()

    private fun answer(path: String, status: Int, body: String) {
        // Answers for a path are given out one per request, in the order they were added.
        answers.getOrPut(path) { ConcurrentLinkedQueue() } += status to body
    }

    /**
     * Counts by prefix, so a path that begins with another path is counted under it too.
     */
    private fun hits(path: String) = requests.count { it.startsWith(path) }

    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < until) {
            // Robolectric's clock moves only when told; the queue's delayed retries wait for it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        // Fails with the recorded requests listed when done() is still false at the deadline.
        assertTrue("no answer in time; requests: $requests", done())
    }

    /** Whether the queue still holds [endpoint], asked on its own thread (the main looper idles meanwhile). */
    private fun HttpQueue.holds(endpoint: QueueEndpoint): Boolean {
        // Set from the queue's callback, and null until that callback has answered.
        val found = AtomicReference<Boolean>()
        // Matches by identity, so only this very endpoint object counts.
        containsAction({ it === endpoint }) { found.set(it) }
        await { found.get() != null }
        return found.get()
    }

    private fun withQueue(block: (DetachedApi) -> Unit) {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/api") { ex ->
                val path = ex.requestURI.path.removePrefix("/api")
                requests += path + " " + ex.requestBody.readBytes().decodeToString()
                // A path with no queue, or whose queue is empty, gets 404 with an empty body.
                val (status, body) = answers[path]?.poll() ?: (404 to "")
                val bytes = body.toByteArray()
                // A length of -1 tells the exchange there is no body, and otherwise the body
                // length is fixed in advance.
                ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        // Set before the queue starts, so its requests go to this server.
        serverApi.URI_API_BASE = "http://127.0.0.1:${server.address.port}/api"
        val authStorage = Injekt.get<AuthStorage>()
        authStorage.updateEllevioAuthorization("501@users.messenger.example", "alice-hash")
        val queue = DetachedApi(object : DetachedApi.EventListener {
            override fun onNonAuthorized() {}
            override fun onSessionExpired() {}
            // Every endpoint may run as soon as it is queued.
            override fun onCanRunEndpoint(endpoint: QueueEndpoint) = true
        }, RuntimeEnvironment.getApplication(), authStorage, Injekt.get())
        try {
            queue.start()
            block(queue)
        } finally {
            queue.stop(true)
            authStorage.deauthorize(false)
            server.stop(0)
        }
    }

    @Test
    fun answerOfTheServerReachesTheCaller() = withQueue { queue ->
        answer("/getCompanyByPhone", 200, """{"statusCode":200,"status":"OK","data":{"name":"Acme","email":"info@acme.example"}}""")
        // The callback sets company, and await polls until it has.
        var company: CompanyInfo? = null
        queue.enqueueAction(DetachedApi.CompanyGetByPhone("74951234567") { company = it })
        await { company != null }
        assertEquals("Acme", company!!.name)
        // The phone number travels in the request body.
        assertTrue(requests.single { it.startsWith("/getCompanyByPhone") }.contains("74951234567"))
    }

    @Test
    fun serverErrorsAreMappedAndOnlyRecoverableOnesAreRetried() = withQueue { queue ->
        // Busy, with a time to come back: retried after that time, then answered.
        answer("/feature/getForProduct", 503, """{"statusCode":503,"status":"Service Unavailable","data":{"retryTimeout":1}}""")
        // The second answer is for the retry.
        answer("/feature/getForProduct", 200, """{"statusCode":200,"status":"OK","data":{"features":[]}}""")
        // ProductIdFeatures keeps its last error, which is how each case below is checked.
        val busy = DetachedApi.ProductIdFeatures("p1")
        queue.enqueueAction(busy)
        // Two hits and no longer queued means the 503 was sent again after its retryTimeout and
        // the 200 completed the request.
        await { hits("/feature/getForProduct") == 2 && !queue.holds(busy) }
        // lastError still holds the 503, mapped as TooManyRequests, after the later success.
        assertTrue(busy.lastError is NetworkException.TooManyRequests)

        // An internal error is fatal: reported once, not sent again.
        answer("/feature/getForProduct", 500, """{"statusCode":500,"status":"Internal Server Error"}""")
        val fatal = DetachedApi.ProductIdFeatures("p2")
        queue.enqueueAction(fatal)
        await { fatal.lastError != null }
        assertTrue(fatal.lastError is ApiException.UnknownFatalServerError)
        assertFalse(queue.holds(fatal))
        // Three hits means the two earlier requests plus this one, so the 500 was not sent again.
        assertEquals(3, hits("/feature/getForProduct"))
    }

    @Test
    fun connectionFailureIsANetworkErrorAndTheRequestWaitsForItsRetry() = withQueue { queue ->
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // The base URI is changed after the queue has started, and the request queued next uses
        // it.
        serverApi.URI_API_BASE = "http://127.0.0.1:$closedPort/api"
        val offline = DetachedApi.ProductIdFeatures("p3")
        queue.enqueueAction(offline)
        await { offline.lastError != null }
        assertTrue(offline.lastError is NetworkException.Socket)
        // After the socket error, the request stays queued for a later retry.
        assertTrue(queue.holds(offline))
    }
}
