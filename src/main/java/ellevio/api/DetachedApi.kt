/*
 * Runs a detached request queue, built from the stored credentials, that sends four JSON POST
 * lookups: contacts for a list of phone queries, a company for one phone, feature names for a
 * product, and on/off flags for service codes. Each action declares its response class, and the
 * shared listener casts the returned value to it. Results go to the caller's handler, or to the
 * global toggles or the profile. Session events pass straight to the EventListener given at
 * construction. On failure, the token-expiry check runs first, and then the two phone lookups
 * still answer their handler with an empty result.
 */
package ellevio.api

import android.content.Context
import kotlinx.serialization.builtins.ArraySerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonPrimitive
import ellevio.errors.NetworkException
import ellevio.errors.checkTokenExpired
import ellevio.config
import ellevio.http.ApiEndpoint
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpResponse
import ellevio.http.QueueEndpoint
import ellevio.http.UiWrapper
import ellevio.mango.AddressBook.AB
import ellevio.mango.AddressBook.JsonAB
import ellevio.messenger.AuthStorage
import ellevio.messenger.CompanyInfo
import ellevio.messenger.Profile
import ellevio.serialization.getJson
import ellevio.serialization.xson.Serializer
import ellevio.utils.mapValues

class DetachedApi(
        eventListener: EventListener,
        context: Context,
        private val authStorage: AuthStorage,
        private val profile: Profile
) : EllevioApiHttpQueue(context, HttpQueueType.Name.DETACHED, false, authStorage.ellevioCredentials) {

    /**
     * The wrapper is tagged with TAG; only the three session callbacks forward unchanged, while
     * success and failure are handled below.
     */
    override val internalListener = UiWrapper<EllevioApiHttpQueue.Listener>(TAG, object : EllevioApiHttpQueue.Listener {
        override fun onNonAuthorized() = eventListener.onNonAuthorized()
        override fun onSessionExpired() = eventListener.onSessionExpired()
        override fun onCanRunEndpoint(endpoint: QueueEndpoint) = eventListener.onCanRunEndpoint(endpoint)

        // Dispatches on the endpoint's type; an endpoint of any other type is ignored here.
        override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
            if (endpoint is ContactsGetByPhone) {
                // A value that is not a JsonObject raises MalformedResponse carrying the raw body.
                val json = value as? JsonObject ?: throw NetworkException.MalformedResponse(
                        "Ответ сервера не соответствует схеме ${JsonObject::class.java.simpleName}", resp.body)
                // Each key maps to an array of contacts, each converted with toAB(null); for
                // example {"k":[c1,c2]} becomes k to [toAB(c1), toAB(c2)].
                val map = serializer.xson.decodeFromJsonElement(MapSerializer(String.serializer(), ArraySerializer(JsonAB.Contact.serializer())), json)
                        .mapValues { v ->
                            v.map { contact -> contact.toAB(null) }
                        }
                // The handler receives the endpoint itself as well, so it can read the
                // callContextId and query it sent.
                endpoint.handler(endpoint, map)
            } else if (endpoint is CompanyGetByPhone) {
                // A null or mistyped value gives a default CompanyInfo instead of an error.
                endpoint.handler(value as? CompanyInfo ?: CompanyInfo())
            } else if (endpoint is ProductIdFeatures) {
                (value as? Responses.ProductIdFeatures)?.let { response ->
                    val productFeatures = response.features?.mapNotNull { it.name }?.toSet() ?: emptySet()
                    config.serverToggles.applyProductState(productFeatures)
                } ?: throw NetworkException.MalformedResponse(
                        "Ответ сервера не соответствует схеме ${Responses.ProductIdFeatures::class.java.simpleName}", resp.body)
            } else if (endpoint is GetVatsServices) {
                // Unlike the other lookups, a value that is not a JsonObject is skipped silently
                // and the profile is left unchanged.
                val response = value as? JsonObject
                if (response != null) {
                    // Each entry's value must be a boolean primitive, or this line throws;
                    // {"x":true} becomes x to true.
                    val vatsServices = response.entries.associate { it.key to it.value.jsonPrimitive.booleanOrNull!! }
                    profile.updateVatsServices(vatsServices)
                }
            }
        }

        // Returns true when this listener has dealt with the failure, and false for endpoints it
        // does not answer.
        override fun onRequestFail(endpoint: QueueEndpoint, request: HttpRequest, resp: HttpResponse?, error: Throwable): Boolean {
            // When checkTokenExpired yields null, the failure counts as handled at once and no
            // fallback reaches the handlers.
            checkTokenExpired(this@DetachedApi, authStorage, endpoint, resp, error) ?: return true
            if (endpoint is ContactsGetByPhone) {
                // An empty map means the caller still gets a reply, just with no contacts.
                endpoint.handler(endpoint, emptyMap())
                return true
            }
            if (endpoint is CompanyGetByPhone) {
                // An empty info carries no name, so nothing is cached and the number can be asked again.
                endpoint.handler(CompanyInfo())
                return true
            }
            // ProductIdFeatures and GetVatsServices failures reach this line.
            return false
        }
    })

    class ContactsGetByPhone(val callContextId: Long?,
                             val query: List<String>,
                             val handler: (ContactsGetByPhone, Map<String, List<AB.Contact>>) -> Unit
    ) : EllevioApiHttpQueue.PostJsonAction("/getContactByPhone") {
        override val canSave = false
        // contextId is null when callContextId is null; the query list is sent as a JSON array, so
        // ["1","2"] becomes ["1","2"].
        override val parameters = Parameters.build(listOf(
                "contextId" to callContextId?.toString(),
                "query" to getJson().encodeToJsonElement(query)))

        // A raw JsonObject is requested, so the success path decodes the contact map itself.
        override fun responseClass(): Class<JsonObject> {
            return JsonObject::class.java
        }
    }

    class CompanyGetByPhone(val phone: String,
                            val handler: (CompanyInfo) -> Unit
    ) : EllevioApiHttpQueue.PostJsonAction("/getCompanyByPhone") {
        override val canSave = false
        override val parameters = Parameters.build(listOf("phone" to phone))

        override fun responseClass(): Class<CompanyInfo> = CompanyInfo::class.java
    }

    class ProductIdFeatures(val productId: String) : EllevioApiHttpQueue.PostJsonAction("/feature/getForProduct") {
        override val parameters: Parameters? = Parameters.build(listOf("productId" to productId))

        override val canSave = false

        override fun responseClass(): Class<Responses.ProductIdFeatures> = Responses.ProductIdFeatures::class.java
    }

    /**
     * Takes parameters already built; build() is how service codes become them.
     */
    class GetVatsServices(parameters: ApiEndpoint.Parameters?) : EllevioApiHttpQueue.PostJsonAction("/isServiceEnabled") {
        companion object {
            /**
             * Encodes the codes with the given serializer's xson instance as the "serviceCodes"
             * JSON array.
             */
            fun build(services: List<String>, serializer: Serializer): GetVatsServices {
                val xson = serializer.xson
                val parameters = Parameters.build(listOf(
                        "serviceCodes" to xson.encodeToJsonElement(services)))
                return GetVatsServices(parameters)
            }
        }

        override val parameters = parameters
        override val canSave = false
        override fun responseClass() = JsonObject::class.java
    }

    interface EventListener : EllevioApiHttpQueue.SessionListener
}
