/*
 * Checks how PlacesApiQueue turns a Places text-search answer into JsonPlace objects. parse builds
 * a queue and a GoogleTextSearch, then hands endpointResultBuilder a fixed 200 response carrying
 * the given body and status text. Two tests use only parse, with the answers written inline. The
 * third goes through PlacesApi.searchText against a started stubserver.BackendServer and waits for
 * the listener's onFoundPlaces.
 */
package ellevio.geo

import com.google.android.gms.maps.model.LatLng
import ellevio.errors.NetworkException
import ellevio.http.HttpRequest
import ellevio.http.HttpRequestMethod
import ellevio.http.HttpResponse
import ellevio.mango.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The place search's answers as the Places web service gives them, read by the app's PlacesApiQueue. */
@RunWith(RobolectricTestRunner::class)
class PlacesApiQueueTest {
    /**
     * A bare GET request with no-op callbacks, which parse only passes along and never sends.
     */
    private val request = object : HttpRequest {
        override val method = HttpRequestMethod.GET
        override val responseStreamCallback: (HttpRequest, HttpResponse, java.io.InputStream) -> Unit = { _, _, _ -> }
        override val responseResultHandler: (HttpRequest, HttpResponse?, Throwable?) -> Unit = { _, _, _ -> }
        override val timeoutMs = 60_000
    }

    private fun parse(body: String, statusMessage: String = "OK"): List<JsonPlace> {
        // PlacesApi() supplies only the notifier that the queue is built with.
        val queue = PlacesApiQueue(RuntimeEnvironment.getApplication(), PlacesApi().notifier)
        val search = PlacesApiQueue.GoogleTextSearch(0, LatLng(55.7558, 37.6173), "coffee")
        @Suppress("UNCHECKED_CAST")
        val places = queue.endpointResultBuilder(search, request, HttpResponse(200, statusMessage, emptyMap(), null, emptyMap(), body, null),
            search.responseClass() as Class<Array<JsonPlace>>)
        // A null result fails here through !!.
        return places!!.toList()
    }

    @Test
    fun textSearchAnswerParsed() {
        // The first result has many fields, while the second has only geometry, name, place_id and
        // vicinity, so parsing both shows that missing fields are accepted.
        val places = parse("""
            {
               "html_attributions" : [],
               "results" : [
                  {
                     "business_status" : "OPERATIONAL",
                     "formatted_address" : "Tverskaya St, 3, Moscow, Russia, 125009",
                     "geometry" : {
                        "location" : { "lat" : 55.7579, "lng" : 37.6122 },
                        "viewport" : {
                           "northeast" : { "lat" : 55.7592, "lng" : 37.6135 },
                           "southwest" : { "lat" : 55.7565, "lng" : 37.6108 }
                        }
                     },
                     "icon" : "https://maps.gstatic.com/mapfiles/place_api/icons/v1/png_71/cafe-71.png",
                     "name" : "Coffee House",
                     "opening_hours" : { "open_now" : true },
                     "place_id" : "ChIJ7WVKx4w3LkEROg-3SdVhs4k",
                     "rating" : 4.3,
                     "types" : [ "cafe", "food", "point_of_interest", "establishment" ],
                     "user_ratings_total" : 512
                  },
                  {
                     "geometry" : { "location" : { "lat" : 55.7601, "lng" : 37.6187 } },
                     "name" : "Bolshoi Coffee",
                     "place_id" : "ChIJ4zGFAZpKtUYR3W1k2p1d0Dk",
                     "vicinity" : "Teatralnaya Square, 1"
                  }
               ],
               "status" : "OK"
            }
        """.trimIndent())
        // Results keep the order of the answer.
        assertEquals(listOf("Coffee House", "Bolshoi Coffee"), places.map { it.name })
        // The target is taken from geometry.location, not from the viewport.
        assertEquals(LatLng(55.7579, 37.6122), places[0].target)
        assertEquals("ChIJ7WVKx4w3LkEROg-3SdVhs4k", places[0].place_id)
        // the address is the vicinity where the answer has one, else the formatted address
        assertEquals(listOf("Tverskaya St, 3, Moscow, Russia, 125009", "Teatralnaya Square, 1"), places.map { it.address })
    }

    @Test
    fun searchWithoutResultsIsTold() {
        // The backend is needed here, and it answers this search with ZERO_RESULTS.
        val backend = stubserver.BackendServer().seed().start()
        backend.pointApp(RuntimeEnvironment.getApplication())
        try {
            var found: List<JsonPlace>? = null
            val api = PlacesApi()
            api.addListener(object : PlacesApi.Listener {
                // found stays null until this callback runs, and await polls it.
                override fun onFoundPlaces(requestId: Long, location: LatLng, places: List<JsonPlace>) { found = places }
                override fun onNearbyPlaces(requestId: Long, location: LatLng, places: List<JsonPlace>) {}
            })
            // the service answers ZERO_RESULTS
            api.searchText(LatLng(55.7558, 37.6173), "nowhere")
            await { found != null }
            // An empty list, not an error, reaches the listener.
            assertEquals(emptyList<JsonPlace>(), found)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun refusedAnswersFail() {
        // runCatching keeps the thrown exception, and a refused status makes parse throw a
        // NetworkException.MalformedResponse carrying the answer's error_message.
        val denied = runCatching { parse("""{"error_message":"The provided API key is invalid.","html_attributions":[],"results":[],"status":"REQUEST_DENIED"}""") }
        assertEquals("The provided API key is invalid.", (denied.exceptionOrNull() as NetworkException.MalformedResponse).message)
        // without an error message the HTTP status text is told
        val limited = runCatching { parse("""{"html_attributions":[],"results":[],"status":"OVER_QUERY_LIMIT"}""", "Too Many Requests") }
        // Without an error_message, the message is the status text passed to parse.
        assertEquals("Too Many Requests", (limited.exceptionOrNull() as NetworkException.MalformedResponse).message)
    }
}
