/*
 * Sends address book requests through a Mango API queue and turns each server reply into calls on
 * an EventListener. Every response body first passes through endpointResultBuilder, which rewrites
 * the "result" field into one object shape, runs the error check on it, drops an empty "data"
 * array and then deserializes. The internal listener then branches on the endpoint type. A failure
 * with an expired token leads to token invalidation and a re-enqueue. cursorData holds the cursor
 * state per page for paged contact lists. Successful page responses fill it, and a queue reset
 * clears it through uiHandler.
 */
package ellevio.mango.AddressBook

import android.content.Context

import kotlin.math.abs
import kotlin.math.max

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import ellevio.errors.ApiException
import ellevio.errors.MangoABException
import ellevio.errors.MangoABExceptionProvider
import ellevio.errors.MangoApiException
import ellevio.errors.NetworkException
import ellevio.errors.UnrecoverableException
import ellevio.http.ApiEndpoint
import ellevio.http.HttpQueue
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpResponse
import ellevio.http.QueueEndpoint
import ellevio.http.UiWrapper
import ellevio.mango.AddressBook.ABEndpoints.ContactAdd
import ellevio.mango.AddressBook.ABEndpoints.ContactDel
import ellevio.mango.AddressBook.ABEndpoints.ContactGet
import ellevio.mango.AddressBook.ABEndpoints.ContactUpd
import ellevio.mango.AddressBook.ABEndpoints.ContactsByCursor
import ellevio.mango.AddressBook.ABEndpoints.ContactsByQuery
import ellevio.mango.AddressBook.ABEndpoints.CursorState
import ellevio.mango.AddressBook.ABEndpoints.ListByCursor
import ellevio.mango.AddressBook.ABEndpoints.SourceList
import ellevio.mango.AddressBook.ABEndpoints.Responses.ArrayOfResults
import ellevio.mango.AddressBook.ABEndpoints.Responses.Contact
import ellevio.mango.AddressBook.ABEndpoints.Responses.ContactCursorPage
import ellevio.mango.AddressBook.ABEndpoints.Responses.ContactsUpdateResult
import ellevio.mango.AddressBook.ABEndpoints.Responses.Sources
import ellevio.mango.MangoApiQueue
import ellevio.messenger.AuthStorage
import ellevio.messenger.Statistics
import ellevio.messenger.TransientMetric
import ellevio.serialization.get
import ellevio.serialization.jsonAB
import ellevio.serialization.put
import ellevio.serialization.remove
import ellevio.serialization.xson.SerializerImpl
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace
import ellevio.utils.uiHandler

import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

/**
 * The log tag comes from getTag, so the two address book queue types can be told apart in logs,
 * and the queue starts on creation.
 */
class AddressBookApi(
	type: HttpQueueType.Name,
	private val authStorage: AuthStorage,
	context: Context,
	private val eventListener: EventListener
) : MangoApiQueue(
	type, MangoABExceptionProvider, authStorage.mangoCredentials, context,
	serializer = SerializerImpl(jsonAB), autoStart = true,
	tag = getTag(type)
) {
	/**
	 * Gets the parsed results and errors. getByCursor is the one callback that asks the caller to
	 * fetch another page.
	 */
	interface EventListener {
		fun onGotContacts(action: QueueEndpoint, list: List<AB.Contact>, cursorInfo: CursorState.Info)
		fun getByCursor(requestId: Int, requiredPage: Int)
		fun onError(action: QueueEndpoint, error: Throwable)
		fun onGotContact(contact: AB.Contact)
		fun onContactAdded(contact: AB.Contact)
		fun onContactUpdated(contact: AB.Contact)
		fun onContactRemoved(sourceId: AB.SourceId, contactId: String)
		fun onSetSources(sources: List<AB.Source>)
	}

	private val stats: Statistics = injekt.get()
	override val internalListener: UiWrapper<HttpQueue.Listener> =
		UiWrapper(TAG, object : HttpQueue.Listener {
			override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
				try {
					// Sources whose capabilities lack READ are logged and dropped. A response with
					// null info gives an empty list.
					if (endpoint is SourceList) {
						eventListener.onSetSources((value as Sources).info
							?.map { it.toAB() }
							?.filter {
								when {
									ABSourceCaps.READ !in it.capabilities -> {
										Log.w(TAG, "источник контактов [${it.name}, ${it.sourceId.id}] не поддерживает чтение контактов и не может быть использован")
										false
									}
									else -> true
								}
							}.orEmpty()
						)
					} else if (endpoint is ContactGet) {
						(value as Contact).let { response ->
							val card = response.data?.toAB(defaultSourceId = endpoint.sourceId)
							// A reply without contact data is reported as error 4007, carrying the
							// server's error text if there is any.
							if (card != null) {
								eventListener.onGotContact(card)
							} else
								eventListener.onError(endpoint, MangoABException(4007, response.result?.error))
						}
					} else if (endpoint is ContactAdd) {
						// If the update result holds no contact data, "?: return" leaves
						// onRequestSuccess and no callback is made at all.
						eventListener.onContactAdded(
							mapToContactList((value as? ContactsUpdateResult), endpoint.sourceId)
								?: return
						)
					} else if (endpoint is ContactUpd) {
						eventListener.onContactUpdated(
							mapToContactList((value as? ContactsUpdateResult), endpoint.sourceId)
								?: return
						)
					} else if (endpoint is ContactDel) {
						(value as ArrayOfResults).result?.firstOrNull()?.let { result ->
							if (result.code == MangoABExceptionProvider.successApiStatusCode) {
								eventListener.onContactRemoved(endpoint.sourceId, endpoint.contactId)
								return
							}
						}
						eventListener.onError(endpoint, MangoABException(4007, null))
					} else if (endpoint is ContactsByQuery || endpoint is ContactsByCursor) {
						// The network delay is recorded before the page is parsed, so failed
						// parses are measured too.
						stats.putTransientMetric(TransientMetric.ADDRESS_BOOK_NETWORK_DELAY, resp.networkDelay)
						(value as? ContactCursorPage).let { response ->
							val gotContacts = getListFromData(response?.data)
							val state = response?.state
							if (gotContacts == null || state == null)
								eventListener.onError(endpoint, MangoABException(4007, response?.result?.error))
							else {
								// The cursor is stored under its page number before the listener
								// runs, so a follow-up getByCursor can start from it.
								cursorData.put(state)
								eventListener.onGotContacts(endpoint, gotContacts, state.info)
								// A follow-up fetch runs when the server returned a different page
								// than asked for. Example: page 5 required, page 3 of 7 returned,
								// mode not "current-page", so getByCursor(requestId, 5) is called.
								// If the data shrank to 4 pages, 5 is out of range and no
								// follow-up happens.
								if (endpoint is ListByCursor
									&& endpoint.mode != "current-page"
									&& endpoint.requiredPage != state.info.page
									&& endpoint.requiredPage in 1..state.info.pages
								) {
									Log.d(TAG, "получаем страницу #${endpoint.requiredPage} относительно обновлённых данных")
									eventListener.getByCursor(endpoint.requestId, endpoint.requiredPage)
								}
							}
						}
					}
				} catch (t: Throwable) {
					// Failed casts of value also end up here and reach the listener as errors.
					Log.e(TAG, t.message)
					eventListener.onError(endpoint, t)
				}
			}

			// An expired token on an early attempt is handled silently and the call returns true.
			// ApiException.UnknownServerError makes the whole method return false from inside the
			// also block. Other errors reach the listener only once errorCount reaches 5 or the
			// response is malformed.
			override fun onRequestFail(endpoint: QueueEndpoint, request: HttpRequest, resp: HttpResponse?, error: Throwable): Boolean {
				return when (checkTokenExpiredInternal(endpoint, resp, error)
					?.also {
						when (it) {
							is UnrecoverableException -> {
								eventListener.onError(endpoint, it)
							}
							is ApiException.UnknownServerError -> {
								return false
							}
						}
					}) {
					null -> true
					else -> {
						if (endpoint.errorCount >= 5 || error is NetworkException.MalformedResponse) {
							eventListener.onError(endpoint, error)
						}
						true
					}
				}
			}

            override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean = true

			// Returns null when the request was re-enqueued with a fresh token. Returns the thrown
			// exception if invalidation or enqueueing fails. Otherwise it returns the original
			// error unchanged. The stale token is read from the request's "X-AUTH-TOKEN" header.
			private fun checkTokenExpiredInternal(endpoint: QueueEndpoint, response: HttpResponse?, error: Throwable): Throwable? {
				try {
					if (endpoint.errorCount < 2 && error is MangoApiException.TokenExpired) {
                        authStorage.invalidateMangoToken(endpoint.urlPath.orEmpty(), response?.requestHeaders?.get("X-AUTH-TOKEN").orEmpty(), error)
						enqueueAction(endpoint)
						return null
					}
				} catch (t: Throwable) {
					return t
				}
				return error
			}
		})

	override fun onReset(abortRunning: Boolean, enqueuedActions: List<QueueEndpoint>, runningActions: List<QueueEndpoint>) {
		// Clears all cursors and sets no sources and a limit of 0.
		uiHandler.post { cursorData.reset(emptyList(), 0) }
	}

	/**
	 * Contacts from a list get no default source id, unlike single-contact replies.
	 */
	private fun getListFromData(data: Array<JsonAB.Contact>?): List<AB.Contact>? = data?.map { it.toAB(defaultSourceId = null) }

	/**
	 * Only the first value of the data map is used, and any others are ignored.
	 */
	private fun mapToContactList(
		result: ContactsUpdateResult?,
		defaultSourceId: AB.SourceId
	): AB.Contact? =
		result?.data?.values?.firstOrNull()?.toAB(defaultSourceId = defaultSourceId)

	override fun <T> endpointResultBuilder(endpoint: ApiEndpoint, request: HttpRequest, response: HttpResponse, classOfT: Class<T>): T {
		val body = response.body.orEmpty()
		val jsonElement = serializer.deserialize(body)
		// A body that is not a JSON object, including an empty one, is rejected as malformed.
		if (jsonElement !is JsonObject)
			throw NetworkException.MalformedResponse(
				"Ответ сервера не соответствует схеме ${JsonObject::class.java.simpleName}",
				body
			)
		else {
			// "result" is brought to the object form so that it can be checked for errors below
			val normalized: JsonObject = run {
				// A missing or null "result" becomes code 0 with an empty error.
				val default = { ABEndpoints.ApiResult(code = 0, error = "") }
				when (val result = jsonElement["result"]) {
					null, JsonNull -> put(jsonElement, "result", serializer.xson.encodeToJsonElement(default()))
					is JsonPrimitive -> {
						// A bare-number "result" takes its error text from the sibling "message".
						// Example: {"result":1000,"message":"ok"} becomes
						// "result":{"code":1000,"error":"ok"}. A non-integer gives a null code.
						val message = jsonElement["message"]
						put(
							jsonElement, "result", serializer.xson.encodeToJsonElement(
								ABEndpoints.ApiResult(
									code = result.jsonPrimitive.intOrNull,
									error = when (message) {
										null, JsonNull -> null
										is JsonPrimitive -> message.content
										else -> message.toString()
									}
								)
							)
						) // todo: проверка на ошибку авторизации
					}
					is JsonObject -> {
						// An absent or string "error" is kept as is. Any other value becomes a
						// string: null stays null, 5 becomes "5", and objects become their JSON
						// text.
						result["error"].let {
							when {
								it == null || it is JsonPrimitive && it.isString -> jsonElement
								else -> put(
									jsonElement, "result", serializer.xson.encodeToJsonElement(
										put(result.jsonObject, "error", ellevio.serialization.JsonPrimitive(
											when (it) {
												is JsonNull -> null
												is JsonPrimitive -> it.content
												else -> it.toString()
											}
										))
									)
								)
							}
						}
					}
					else -> jsonElement
				}
			}
			// Errors are checked before deserialization, so errors.check may throw here. For an
			// array result only the first element counts, with its code defaulting to 0. An empty
			// array is checked with a null code and error.
			normalized["result"]?.let { result ->
				when (result) {
					is JsonObject -> {
						result.let { res ->
							val r = serializer.fromJsonTree(res, ABEndpoints.ApiResult::class.java)
							errors.check(response.statusCode, body, r.code, r.error)
						}
					}
					is JsonArray -> {
						result.jsonArray.let { arr ->
							val r = arr.getOrNull(0)?.jsonObject
							if (r == null)
								errors.check(response.statusCode, body, null, null)
							else {
								val code = r["code"]?.jsonPrimitive?.intOrNull ?: 0
								val error = when (val e = r["error"]) {
									null, JsonNull -> null
									is JsonPrimitive -> e.content
									else -> e.toString()
								}
								errors.check(response.statusCode, body, code, error)
							}
						}
					}
					else -> Unit
				}
			}
			var resultObject = normalized
			// An empty "data" array is removed so that the target type sees no data instead of an
			// empty array.
			if (jsonElement["data"] is JsonArray) {
				val data = (jsonElement["data"] as JsonArray)
				if (data.isEmpty())
					resultObject = resultObject.remove("data")
			}
			return serializer.fromJsonTree(resultObject, classOfT)
		}
	}

	companion object {
		private fun getTag(name: HttpQueueType.Name) = when(name) {
			HttpQueueType.Name.ADDRESS_BOOK -> "AddressBookApi[BOOKS]"
			HttpQueueType.Name.ADDRESS_BOOK_LISTS -> "AddressBookApi[CONTACTS]"
			else -> AddressBookApi::class.java.simpleName
		}
	}

	/**
	 * Holds the cursors for one paged search, keyed by page number in insertion order. Storing a
	 * page again replaces its cursor. sourceIds and limit change only through reset.
	 */
	class SearchData {
		var sourceIds: List<AB.SourceId> = emptyList()
			private set

		var limit: Int = 0
			private set

		private val cursorList = linkedMapOf<Int, CursorState>()

		/**
		 * Clamps a page to 1..pages of the first stored cursor, or returns -1 when there are no
		 * cursors. Example with 7 pages: 10 becomes 7 and 0 becomes 1.
		 */
		fun validateRequiredPage(page: Int) =
			cursorList.values.firstOrNull()?.let {
				max(Math.min(page, it.info.pages), 1)
			} ?: -1

		/**
		 * A delta of 0 gives "current-page". Landing on page 1 or below gives "first-page".
		 * Otherwise the step is clamped to ±9. Example: from page 3 with delta -5 it gives
		 * "first-page", and from page 2 with delta 12 it gives NEXT_PAGE_N(9).
		 */
		private fun modeFromPage(cursorState: CursorState, pagesDelta: Int): String {
			return if (pagesDelta == 0) "current-page"
			else if (cursorState.info.page + pagesDelta <= 1) "first-page"
			else pagesDelta
				.let {
					if (it < 0) it.coerceAtLeast(-9)
					else it.coerceAtMost(9)
				}.let { pages ->
					if (pages < 0) CursorState.PREV_PAGE_N(abs(pages))
					else CursorState.NEXT_PAGE_N(pages)
				}
		}

		@Suppress("SpellCheckingInspection")
		fun findClosestCursorMode(validatedRequiredPage: Int): Pair<String, String>? { // {mode, cursor}?
			return when {
				validatedRequiredPage == -1 || cursorList.isEmpty() -> null
				else -> {
					var minDiff = cursorList.values.first().info.pages + 1 // не бывает
					var minIndex: CursorState? = null
					cursorList.forEach {
						val diff = validatedRequiredPage - it.key
						if (abs(diff) < abs(minDiff)) {
							minDiff = diff
							minIndex = it.value
						}
					}

					minIndex?.let {
						modeFromPage(it, minDiff) to it.cursor
					} ?: "ошибка логики"
						.also { s ->
							Log.wtf("assert", s + "\n" + currentStackTrace)
							breakInDebug()
						}
						.let { null }
				}
			}
		}

		/**
		 * Returns the cursor that was stored before for the same page, if any.
		 */
		fun put(cursorState: CursorState): CursorState? = cursorList.put(cursorState.info.page, cursorState)

		fun reset(sourceIds: List<AB.SourceId>, limit: Int) {
			cursorList.clear()
			this.sourceIds = sourceIds
			this.limit = limit
		}
	}

	/**
	 * Written by the success handler and cleared by onReset. Callers read it to build cursor
	 * requests.
	 */
	val cursorData = SearchData()
}
