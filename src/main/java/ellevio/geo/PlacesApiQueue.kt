/*
 * Runs searches against the Google Places web service through a generic HTTP queue and reports the
 * places it finds to a listener. A caller enqueues a GoogleNearby or GoogleTextSearch endpoint,
 * which builds its query parameters from a location and optional text and is sent as a GET
 * request. endpointResultBuilder checks the JSON reply for an OK status, then turns its results
 * array into JsonPlace objects. The internal listener stores each place in placesCache under its
 * target and passes the list on with the endpoint's requestId and location, while a failure passes
 * on an empty list. Resetting the queue clears the cache.
 */
package ellevio.geo

import android.content.Context
import android.net.Uri
import android.util.Base64

import com.google.android.gms.maps.model.LatLng
import com.pelmebex.talker.App
import com.pelmebex.talker.R

import java.nio.charset.Charset
import java.util.Locale

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import ellevio.errors.NetworkException
import ellevio.errors.PlacesExceptionProvider
import ellevio.errors.malformed
import ellevio.http.ApiEndpoint
import ellevio.http.ApiRequestImpl
import ellevio.http.GetRequestImpl
import ellevio.http.HttpQueue
import ellevio.http.HttpQueueImpl
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpRequestMethod
import ellevio.http.HttpResponse
import ellevio.http.QueueEndpoint
import ellevio.http.UiWrapper
import ellevio.http.getQueueType
import ellevio.messenger.AuthStorage
import ellevio.serialization.json
import ellevio.serverApi
import ellevio.serialization.xson.SerializerImpl
import ellevio.singletons.Log
import ellevio.utils.uiHandler

internal class PlacesApiQueue(
    context: Context,
    private val eventListener: PlacesApi.Listener) : HttpQueueImpl(PlacesExceptionProvider, AuthStorage.emptyCredentials, context, getQueueType(HttpQueueType.Name.GEO), SerializerImpl(json), true) {

    /**
     * Places are keyed by their target LatLng, so a place found again at the same coordinates
     * replaces the earlier entry; the map is filled by both search kinds and emptied only by
     * onReset.
     */
    val placesCache = mutableMapOf<LatLng, JsonPlace>()

    /**
     * Wrapped in UiWrapper under TAG, so every result of this queue goes through these callbacks
     * before it reaches eventListener.
     */
    override val internalListener = UiWrapper(TAG, object : HttpQueue.Listener {
        override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
            // Only the two search endpoints are handled; a success value that is not an array
            // produces no listener call at all.
            if (endpoint is GoogleNearby) {
                (value as? Array<*>)?.let {
                    Log.d(TAG, "#nearby places.count = ${it.size}")
                    // Items that are not JsonPlace are dropped, so the list passed on can be
                    // shorter than the count logged above.
                    val places = it.mapNotNull { item ->
                        (item as? JsonPlace)?.also { place -> placesCache[place.target] = place }
                    }
                    // requestId and location come back unchanged from the endpoint, which lets the
                    // listener match this answer to the search it started.
                    eventListener.onNearbyPlaces(endpoint.requestId, endpoint.location, places)
                }

            } else if (endpoint is GoogleTextSearch) {
                (value as? Array<*>)?.let {
                    Log.d(TAG, "#textSearch places.count = ${it.size}")
                    val places = it.mapNotNull { item ->
                        (item as? JsonPlace)?.also { place -> placesCache[place.target] = place }
                    }
                    eventListener.onFoundPlaces(endpoint.requestId, endpoint.location, places)
                }
            }
        }

        override fun onRequestFail(endpoint: QueueEndpoint, request: HttpRequest,
                                   resp: HttpResponse?, error: Throwable): Boolean {
            // A failed search, or one the service refused (ZERO_RESULTS included), finds no places
            when (endpoint) {
                is GoogleNearby -> eventListener.onNearbyPlaces(endpoint.requestId, endpoint.location, emptyList())
                is GoogleTextSearch -> eventListener.onFoundPlaces(endpoint.requestId, endpoint.location, emptyList())
            }
            return true
        }

        override fun onCanRunEndpoint(endpoint: QueueEndpoint) = true // может всегда
    })

    override fun handleActionErrorAndRetry(error: Throwable, failedAction: QueueEndpoint) {
        // сейчас не нужна обработка ошибок
    }

    /**
     * The clear is posted to uiHandler instead of running inline, and `.run { Unit }` discards the
     * Boolean that post returns so the override yields Unit.
     */
    override fun onReset(
        abortRunning: Boolean,
        enqueuedActions: List<QueueEndpoint>,
        runningActions: List<QueueEndpoint>) =
            uiHandler.post {
                placesCache.clear()
            }.run { Unit }

    override fun <T> endpointResultBuilder(endpoint: ApiEndpoint, request: HttpRequest, response: HttpResponse, classOfT: Class<T>): T {
        // A null body is treated as an empty string, so deserializing still runs and the
        // non-object check below decides the outcome.
        val responseStr = response.body ?: ""
        val jsonRoot = serializer.deserialize(responseStr)
        if (jsonRoot !is JsonObject) {
            throw NetworkException.MalformedResponse("Ответ сервера не соответствует схеме ${JsonObject::class.java.simpleName}", responseStr)
        }

        // The status may be a JSON primitive or any other element, which is then stringified; a
        // missing field gives null and becomes UNKNOWN, e.g. "ZERO_RESULTS" maps to ZERO_RESULTS.
        val status = StatusCodes.byOrdinal(jsonRoot["status"]?.let { if (it is JsonPrimitive) it.contentOrNull else it.toString() })
        val serverErrorMessage = jsonRoot["error_message"]?.let { if (it is JsonPrimitive) it.contentOrNull else it.toString() }

        // Any status but OK, including UNKNOWN, goes to malformed with the service's error_message
        // or, when it is absent, the HTTP status message.
        if (status != StatusCodes.OK) {
            malformed(responseStr, serverErrorMessage ?: response.statusMessage)
        }

        // Only the results array is converted to classOfT, which for these endpoints is
        // Array<JsonPlace>.
        return serializer.fromJsonTree(jsonRoot["results"]!!, classOfT)
    }

    override fun <T> onNewRequest(
        endpoint: ApiEndpoint,
        endpointResultBuilder: (ApiEndpoint, HttpRequest, HttpResponse) -> T,
        onSucceed: (ApiEndpoint, HttpRequest, HttpResponse, T) -> Unit,
        onFail: (ApiEndpoint, HttpRequest, HttpResponse?, Throwable) -> Unit): ApiRequestImpl<T> {
        // Only GET is built; every GoogleSearch fixes its method to GET, and any other method
        // throws NotImplementedError.
        return when (endpoint.method) {
            HttpRequestMethod.GET -> GetRequestImpl(this, endpoint, endpointResultBuilder, onSucceed, onFail)
            else -> throw NotImplementedError()
        }
    }

    sealed class GoogleSearch(urlPath: String) : QueueEndpoint() {

        companion object {
            /**
             * The type names are joined with pipes and URL-encoded once here, so the pipes are
             * sent as %7C.
             */
            private val TYPES = Uri.encode("accounting|airport|amusement_park|aquarium|art_gallery|atm|bakery|bank|bar|beauty_salon|bicycle_store|book_store|bowling_alley|bus_station|cafe|campground|car_dealer|car_rental|car_repair|car_wash|casino|cemetery|church|city_hall|clothing_store|convenience_store|courthouse|dentist|department_store|doctor|electrician|electronics_store|embassy|establishment|finance|fire_station|florist|food|funeral_home|furniture_store|gas_station|general_contractor|grocery_or_supermarket|gym|hair_care|hardware_store|health|hindu_temple|home_goods_store|hospital|insurance_agency|jewelry_store|laundry|lawyer|library|liquor_store|local_government_office|locksmith|lodging|meal_delivery|meal_takeaway|mosque|movie_rental|movie_theater|moving_company|museum|night_club|painter|park|parking|pet_store|pharmacy|physiotherapist|place_of_worship|plumber|police|post_office|real_estate_agency|restaurant|roofing_contractor|rv_park|school|shoe_store|shopping_mall|spa|stadium|storage|store|subway_station|synagogue|taxi_stand|train_station|travel_agency|university|veterinary_care|zoo")

            fun buildParams(location: LatLng, text: String?): MutableList<Pair<String, String>> {

                // When the string resource is empty, a Base64-encoded fallback is decoded as UTF-8
                // and used as the key instead.
                var googleMapsKey = App.resources.getString(R.string.google_maps_key)
                if (googleMapsKey.isEmpty()) {
                    val enc = "QUl6YVN5QXRIYVFRSUdibnY1WG9pblhJYVBTRlZ6WHMyMjlNVkhJ"
                    googleMapsKey = String(Base64.decode(enc, 0), Charset.forName("UTF-8"))
                }

                // The device country, not its language, is lowercased and sent as the language
                // parameter; for example, a default locale of en_US sends "us".
                val deviceCountryCode = Locale.getDefault().country.lowercase()
                val params = mutableListOf(
                    "location" to "${location.latitude},${location.longitude}",
                    "language" to deviceCountryCode,
                    "key" to googleMapsKey)

                // текстовый поиск по запросу, иначе поиск рядом по расстоянию
                text?.let {
                    // With text present, only a query is added; when text is null, results are
                    // ranked by distance and limited to TYPES. For example, buildParams(loc,
                    // "cafe") yields location, language, key and query.
                    params += "query" to text
                } ?: run {
                    params += "rankby" to "distance"
                    params += "types" to TYPES
                }

                return params
            }
        }

        /**
         * Subclasses supply only their path and parameters; the base fixes a GET request to the
         * Places base URL with no attachment, no saving and an Array<JsonPlace> response.
         */
        final override val urlPath: String = urlPath
        final override val attachment: ApiEndpoint.Attachment? = null
        final override val canSave = false
        final override val method = HttpRequestMethod.GET
        final override val baseUrl = serverApi.GOOGLE_PLACES_API
        override fun responseClass(): Class<*> = Array<JsonPlace>::class.java
        final override var flowTag: String? = null
        /**
         * Each search may take up to 60 000 ms, that is 60 seconds.
         */
        override fun timeoutMs(): Int = 60000
    }

    class GoogleNearby(val requestId: Long, val location: LatLng)
        : GoogleSearch("/nearbysearch/json") {
        /**
         * Parameters are built once, when the endpoint is constructed, so the key and locale in
         * use at that moment are the ones sent.
         */
        override val parameters: ApiEndpoint.Parameters? = ApiEndpoint.Parameters.build(GoogleSearch.buildParams(location, null))
    }

    class GoogleTextSearch(val requestId: Long, val location: LatLng, val text: String)
        : GoogleSearch("/textsearch/json") {
        override val parameters: ApiEndpoint.Parameters? = ApiEndpoint.Parameters.build(GoogleSearch.buildParams(location, text))
    }

    enum class StatusCodes(val value: String) {

        UNKNOWN(""),
        OK("OK"),
        ZERO_RESULTS("ZERO_RESULTS"),
        OVER_QUERY_LIMIT("OVER_QUERY_LIMIT"),
        REQUEST_DENIED("REQUEST_DENIED"),
        INVALID_REQUEST("INVALID_REQUEST");

        companion object {
            /**
             * Maps each status string to its constant; byOrdinal treats null as "" and so returns
             * UNKNOWN, and any unrecognized string also falls back to UNKNOWN.
             */
            private val lookup = StatusCodes.values().associateBy(StatusCodes::value)

            /**
             * Найти код в ответе сервера
             */
            fun byOrdinal(value: String?): StatusCodes = lookup[value ?: UNKNOWN.value] ?: UNKNOWN
        }
    }

    companion object {
        const val GOOGLE_PLACES_API = "https://maps.googleapis.com/maps/api/place"
    }
}
