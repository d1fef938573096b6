/*
 * Builds and dispatches history requests through a HISTORY-type HTTP queue: call history, message
 * search and message history for regular chats and webchats. Each request is a QueueEndpoint
 * subclass that fixes its POST URL, parameters, response class and 60-second timeout, and many
 * subclasses also supply an onFilter rule that decides which other queued endpoints it is grouped
 * with. Queue callbacks reach internalListener, which forwards them to the EventListener given to
 * the constructor. Failures first pass through checkTokenExpired with this queue and authStorage,
 * and only the error it returns reaches onFail.
 */
package ellevio.api.history

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.encodeToJsonElement
import ellevio.api.JsonMessage
import ellevio.api.Responses
import ellevio.api.EllevioApiHttpQueue
import ellevio.errors.checkTokenExpired
import ellevio.http.ApiEndpoint
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpRequestMethod
import ellevio.http.HttpResponse
import ellevio.http.ProtectedHttpQueue
import ellevio.http.QueueEndpoint
import ellevio.http.UiWrapper
import ellevio.messenger.AuthStorage
import ellevio.messenger.MsgKind
import ellevio.messenger.isLinksFilter
import ellevio.serialization.json
import ellevio.serverApi

/**
 * The queue is created with authStorage.ellevioCredentials, and authStorage is kept as a field
 * because onRequestFail passes it to checkTokenExpired for each failed request.
 */
class HistoryApi(
	private val eventListener: HistoryApi.EventListener,
	autoStart: Boolean,
	context: Context,
	private val authStorage: AuthStorage
): EllevioApiHttpQueue(context, HttpQueueType.Name.HISTORY, autoStart, authStorage.ellevioCredentials) {
	/**
	 * Each queue callback is wrapped in a UiWrapper tagged with TAG and forwarded to
	 * eventListener. onNonAuthorized, onSessionExpired and onCanRunEndpoint are inherited by
	 * EventListener from SessionListener, so they need no extra declaration here.
	 */
	override val internalListener: UiWrapper<EllevioApiHttpQueue.Listener> = UiWrapper(TAG, object : EllevioApiHttpQueue.Listener {
		override fun onNonAuthorized() = eventListener.onNonAuthorized()

		override fun onSessionExpired() = eventListener.onSessionExpired()

		// called every time to ask if the HttpQueue can call the endpoint
		override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean {
			return eventListener.onCanRunEndpoint(endpoint)
		}

		// The value is passed on unchanged, and its type follows the endpoint's responseClass:
		// Array<JsonMessage> for MessageSearch, Responses.FoundWithTotal for
		// MessageSearchWithTotalCount, and Responses.History for the other endpoints here.
		override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
			eventListener.onSuccess(endpoint, resp, value)
		}

		override fun onRequestFail(
			endpoint: QueueEndpoint,
			request: HttpRequest,
			resp: HttpResponse?,
			error: Throwable
		): Boolean {
			// a null result means the error needs no further handling
			val error = checkTokenExpired(this@HistoryApi, this@HistoryApi.authStorage, endpoint, resp, error)
				?: return true
			// The boolean returned by onFail goes straight back to the queue. The error passed on
			// is the one returned by checkTokenExpired, which may differ from the error the queue
			// reported.
			return eventListener.onFail(endpoint, resp, error)
		}
	})
	
	/**
	 * Callers implement this to receive results. It inherits the session callbacks, so a single
	 * object handles both session events and request outcomes.
	 */
	interface EventListener: EllevioApiHttpQueue.SessionListener {
		// returns true if the error is handled
		fun onFail(action: QueueEndpoint, resp: HttpResponse?, error: Throwable): Boolean
		fun onSuccess(action: QueueEndpoint, resp: HttpResponse, value: Any?)
	}

	/**
	 * Call-history endpoints share POST, the API base URL, the Responses.History response, canSave
	 * false and a 60 s timeout. Both subclasses pass a null requestId.
	 */
	sealed class CallsHistory private constructor(
		val requestId: Int?,
		override val urlPath: String
	): QueueEndpoint() {
		companion object {
			const val FROM_ID = "sinceId"
			const val LIMIT = "limit"
			/**
			 * LIMIT_PER_REQUEST_N is the page size used by Sync, and LIMIT_DEFAULT_LATEST_N is the
			 * limit used by FirstSync.
			 */
			const val LIMIT_PER_REQUEST_N = 100
			const val LIMIT_DEFAULT_LATEST_N = 10
		}

		override var flowTag: String? = null

		override val attachment: Attachment? = null

		override val canSave: Boolean = false

		override val method: HttpRequestMethod = HttpRequestMethod.POST
		override fun responseClass(): Class<*> = Responses.History::class.java

		override val baseUrl = serverApi.URI_API_BASE

		override fun timeoutMs(): Int = 60_000

		/**
		 * Fetches calls after a known id, one page at a time. For example, sinceId 4200 sends
		 * sinceId "4200" with limit 100. The id is sent as a string while the limit is sent as an
		 * Int.
		 */
		class Sync(
			sinceId: Long,
		): CallsHistory(requestId = null, urlPath = "/calls/sync") {

			override val parameters = ApiEndpoint.Parameters.build(listOf(
				FROM_ID to sinceId.toString(),
				LIMIT to LIMIT_PER_REQUEST_N,
			))

			// run all similar actions (same class) sequentially
			override fun onFilter(
				queue: ProtectedHttpQueue,
				enqueuedActions: List<QueueEndpoint>,
				runningActions: Map<HttpRequest, QueueEndpoint>
			): Boolean {
				// Unlike the message endpoints, this passes the endpoint itself to
				// onFilterEndpoint rather than a matching predicate.
				return queue.onFilterEndpoint(this)
			}
		}

		/**
		 * Used when no id is known yet: it takes /calls/recent with only limit 10.
		 */
		class FirstSync(): CallsHistory(requestId = null, urlPath = "/calls/recent") {
			override val parameters = ApiEndpoint.Parameters.build(listOf(
				// get the latest calls
				LIMIT to LIMIT_DEFAULT_LATEST_N,
			))

			override fun onFilter(
				queue: ProtectedHttpQueue,
				enqueuedActions: List<QueueEndpoint>,
				runningActions: Map<HttpRequest, QueueEndpoint>
			): Boolean {
				return queue.onFilterEndpoint(this)
			}
		}
	}

	/**
	 * Search endpoints use the same transport settings as CallsHistory, but requestId is a
	 * non-null Int here.
	 */
	sealed class SearchHistory private constructor(
		val requestId: Int,
		override val urlPath: String,
	): QueueEndpoint() {
		override var flowTag: String? = null

		override val attachment: Attachment? = null

		override val canSave: Boolean = false

		override val method: HttpRequestMethod = HttpRequestMethod.POST
		override fun responseClass(): Class<*> = Responses.History::class.java

		override val baseUrl = serverApi.URI_API_BASE

		override fun timeoutMs(): Int = 60_000

		open class MessageSearch(
			requestId: Int,
			val account: String?,
			// list of MsgKind returned in SearchResults
			val filter: List<MsgKind>?,
			text: String,

			// pagination
			toId: Long?,
			limit: Int
		): SearchHistory(requestId, "/message/search") {
			/**
			 * account and toId are added even when null. When filter is non-null, a links filter
			 * sends only linksFilter=true and drops types. Any other filter sends types as a JSON
			 * array of each MsgKind's value.
			 */
			override val parameters = ApiEndpoint.Parameters.build(buildList {
				add("account" to account)
				add("text" to text)
				add("toId" to toId?.toString())
				add("limit" to limit)
				// special filters
				if (filter != null) {
					// links filter isn`t explicit
					if (filter.isLinksFilter())
						add("linksFilter" to true)
					else
						add("types" to json.encodeToJsonElement(filter.map { it.value }))
				}
			})

			// [JsonMessage] -> search.response
			override fun responseClass(): Class<*> = Array<JsonMessage>::class.java

			// run all similar actions (same class, account & filter) sequentially
			override fun onFilter(
				queue: ProtectedHttpQueue,
				enqueuedActions: List<QueueEndpoint>,
				runningActions: Map<HttpRequest, QueueEndpoint>
			): Boolean {
				// Filters are compared by their toString, so two null filters match, while a null
				// filter and an empty list do not ("null" vs "[]"). MessageSearchWithTotalCount is
				// also a MessageSearch, so searches with and without the count are grouped
				// together when the account and filter match.
				return queue.onFilterEndpoint { it is MessageSearch && it.account == account && it.filter?.toString() == filter?.toString() }
			}
		}

		/**
		 * Sends the same parameters as MessageSearch plus returnTotalCount=true, and parses the
		 * reply as Responses.FoundWithTotal instead of a message array.
		 */
		class MessageSearchWithTotalCount(
			requestId: Int,
			account: String?,
			filter: List<MsgKind>?,
			text: String,
			toId: Long?,
			limit: Int
		): MessageSearch(requestId, account, filter, text, toId, limit) {
			override val parameters = ApiEndpoint.Parameters.build(buildList {
				add("account" to account)
				add("text" to text)
				add("toId" to toId?.toString())
				add("limit" to limit)

				add("returnTotalCount" to true)

				// special filters
				if (filter != null) {
					// links filter isn`t explicit
					if (filter.isLinksFilter())
						add("linksFilter" to true)
					else
						add("types" to json.encodeToJsonElement(filter.map { it.value }))
				}
			})

			override fun responseClass() = Responses.FoundWithTotal::class.java
		}
	}

	/**
	 * Message-history endpoints carry an optional chat and an isWebchat flag that chooses between
	 * webchat and message URLs through historyUrl.
	 */
	sealed class MessageHistory private constructor(
		val requestId: Int?,
		val chat: String?,
		val isWebchat: Boolean,
		override val urlPath: String,
	): QueueEndpoint() {
		// history chat filters constants ["all" it`s a special constant for ALL chats in account]
		companion object {
			/**
			 * These are the request parameter keys. All three LIMIT_*_N sizes are 50.
			 */
			const val ALL_CHATS = "allChats"
			const val TALKERS = "talkers"
			const val TYPES = "types"
			const val FROM_ID = "sinceId"
			const val FROM_TIME = "sinceTime"
			const val TO_ID = "toId"
			const val TO_TIME = "toTime"
			const val ANCHOR_ID = "anchorId"
			const val LIMIT = "limit"
			const val LIMIT_PER_REQUEST_N = 50
			const val LIMIT_DEFAULT_LATEST_N = 50
			const val LIMIT_DEFAULT_UNREAD_N = 50
			const val LIMIT_BEFORE = "limitBefore"
			const val LIMIT_AFTER = "limitAfter"
			const val NEED_LATEST = "latest"
			const val INCLUDE_UNREAD = "includeUnread"
			const val UNREAD_LIMIT = "unreadLimit"
			const val LINKS_ONLY = "linksFilter"

			/**
			 * For "all", talkers is null. For any other account, talkers is a one-element list of
			 * HistoryRange(account), for example [HistoryRange("chat42")] encoded as JSON.
			 */
			fun paramTalker(account: String) = TALKERS to (if (account != "all") json.encodeToJsonElement(mutableListOf(
				HistoryRange(account))) else null)

			// pagination
			fun paramTalker(sinceIdPerChat: Map<String, Long>) = TALKERS to (
				json.encodeToJsonElement(sinceIdPerChat.map {
					HistoryRange(account = it.key, sinceId = it.value.toString())
				}))

			// pagination
			fun paramTalker(unreads: List<HistoryRange>) = TALKERS to (
				json.encodeToJsonElement(unreads))

			/**
			 * Pairs with paramTalker(account) as its complement: "all" yields allChats=true with
			 * null talkers, and any other account yields a talkers list with null allChats.
			 */
			fun paramAllChats(account: String) = ALL_CHATS to (if (account == "all") json.encodeToJsonElement(true)
			else null)
			// "allChats" is only sent for the special "all" account

			private fun historyUrl(isWebchat: Boolean, url: String?): String = if (isWebchat)
				/**
				 * An explicit url always wins. With null, webchats use /webchat/history/get and
				 * other chats use /message/history.
				 */
				url ?: "/webchat/history/get"
			else
				url ?: "/message/history"
		}

		/**
		 * One entry of the talkers JSON array. The ids are strings, matching how other id
		 * parameters are sent.
		 */
		@Serializable
		class HistoryRange(
			val account: String,
			val sinceId: String? = null,
			val toId: String? = null
		)

		override var flowTag: String? = null

		override val attachment: Attachment? = null

		override val canSave: Boolean = false

		override val method: HttpRequestMethod = HttpRequestMethod.POST
		override fun responseClass(): Class<*> = Responses.History::class.java

		override val baseUrl = serverApi.URI_API_BASE

		override fun timeoutMs(): Int = 60_000

		// for ALL chats by app flow with unreads data
		class AllUnread(
			val talker: String = "all",
			isWebchat: Boolean,
			// get minimal unreads for each chat
			val minify: Boolean = false
		): MessageHistory(requestId = null, chat = null, isWebchat = isWebchat, urlPath = historyUrl(isWebchat, null)) {
			/**
			 * minify true sets both unreadLimit and limit to 1, and false sets both to 50. With
			 * the default talker "all", allChats=true is sent and talkers is null.
			 */
			override val parameters = ApiEndpoint.Parameters.build(listOf(
				// needs latest messages
				NEED_LATEST to 1,
				// add unread data for chats
				INCLUDE_UNREAD to 1,
				// limit unreads for each chat (up to LIMIT_DEFAULT_UNREAD_N)
				UNREAD_LIMIT to (if (minify) 1 else LIMIT_DEFAULT_UNREAD_N),
				// limit messages per request
				LIMIT to (if (!minify) LIMIT_DEFAULT_UNREAD_N else 1),
				// chat filter
				paramTalker(talker),
				paramAllChats(talker)
			))

			// for this request can be run only one sequentially request in same flow
			override fun onFilter(
				queue: ProtectedHttpQueue,
				enqueuedActions: List<QueueEndpoint>,
				runningActions: Map<HttpRequest, QueueEndpoint>
			): Boolean {
				// Only AllUnread endpoints with the same isWebchat value match, so webchat and
				// message requests are grouped separately.
				return queue.onFilterEndpoint {
					// webchat and message flows are filtered separately
					it is AllUnread && it.isWebchat == isWebchat
				}
			}
		}

		// cached chat sinceID -> get all latest messages from sinceID
		class Sync(isWebchat: Boolean, val localMaxID: Long): MessageHistory(requestId = null, chat = null,
			isWebchat = isWebchat, urlPath = historyUrl(isWebchat, if (isWebchat) "/webchat/history/sync" else "/history/sync")
		) {
			/**
			 * The explicit URL passed to historyUrl is never null, so this uses
			 * /webchat/history/sync or /history/sync. It sends the local maximum id as sinceId, 50
			 * per page, and returnCounters=true.
			 */
			override val parameters = ApiEndpoint.Parameters.build(listOf(
				"returnCounters" to true,
				// pagination
				FROM_ID to localMaxID.toString(),
				// limit per request
				LIMIT to LIMIT_PER_REQUEST_N
			))

			// for this request can be run only one sequentially request in same flow
			override fun onFilter(
				queue: ProtectedHttpQueue,
				enqueuedActions: List<QueueEndpoint>,
				runningActions: Map<HttpRequest, QueueEndpoint>
			): Boolean {
				// Groups with other Sync endpoints only when isWebchat is equal.
				return queue.onFilterEndpoint {
					// webchat and message flows are filtered separately
					it is Sync && it.isWebchat == isWebchat
				}
			}
		}

		// latest messages for each of the given chat ranges
		class UnreadPerChat(
			val unreads: List<HistoryRange>,
			isWebchat: Boolean,
		): MessageHistory(requestId = null, chat = null, isWebchat = isWebchat, urlPath = historyUrl(isWebchat, null)) {
			/**
			 * The ranges are encoded exactly as given, and no allChats parameter is added, so the
			 * special "all" account gets no handling here.
			 */
			override val parameters = ApiEndpoint.Parameters.build(listOf(
				// limit messages per request
				LIMIT to LIMIT_PER_REQUEST_N,
				// needs latest messages
				NEED_LATEST to 1,
				paramTalker(unreads)
			))

			// for this request can be run only one sequentially request in same flow
			override fun onFilter(
				queue: ProtectedHttpQueue,
				enqueuedActions: List<QueueEndpoint>,
				runningActions: Map<HttpRequest, QueueEndpoint>
			): Boolean {
				return queue.onFilterEndpoint {
					// webchat and message flows are filtered separately
					it is UnreadPerChat && it.isWebchat == isWebchat
				}
			}
		}

		/**
		 * Pages forward from fromSid with a caller-chosen limit. There is no onFilter override, so
		 * the base QueueEndpoint behaviour applies.
		 */
		class FromMessage(requestId: Int?, chat: String, isWebchat: Boolean, val fromSid: Long, val limit: Int): MessageHistory(requestId = requestId,
			chat = chat, isWebchat = isWebchat, urlPath = historyUrl(isWebchat = isWebchat, url = null)) {
			override val parameters = ApiEndpoint.Parameters.build(listOf(
				// pagination
				FROM_ID to fromSid.toString(),
				// limit messages per request
				LIMIT to limit,
				// chat filter
				paramTalker(chat),
				paramAllChats(chat)
			))
		}

		/**
		 * Pages backward: toId plus latest=1, with 50 per page by default.
		 */
		class BeforeMessage(requestId: Int?, chat: String, isWebchat: Boolean, val beforeSid: Long, val limit: Int = LIMIT_PER_REQUEST_N): MessageHistory(requestId = requestId,
			chat = chat, isWebchat = isWebchat, urlPath = historyUrl(isWebchat = isWebchat, url = null)) {
			override val parameters = ApiEndpoint.Parameters.build(listOf(
				NEED_LATEST to 1,
				// pagination
				TO_ID to beforeSid.toString(),
				// limit messages per request
				LIMIT to limit,
				// chat filter
				paramTalker(chat),
				paramAllChats(chat)
			))
		}

		// before or/and after
		class OutOfHistoryMessages(requestId: Int, val types: List<MsgKind>?, chatId: String?, isWebchat: Boolean, val anchorId: Long, val limitBefore: Int, val limitAfter: Int): MessageHistory(requestId = requestId,
			chat = chatId, isWebchat = isWebchat, urlPath = historyUrl(isWebchat = isWebchat, url = null)) {
			/**
			 * The value is assigned in init because it depends on which limits are positive.
			 */
			override val parameters: ApiEndpoint.Parameters?

			init {
				parameters = ApiEndpoint.Parameters.build(buildList {
					// With both limits positive, the request is centered on anchorId. For example,
					// before 20, after 10 and anchor 500 send limitBefore 20, limitAfter 10 and
					// anchorId "500". With only before positive, it sends limit 20, toId "500" and
					// latest=1. Otherwise it sends limit=limitAfter and sinceId=anchorId,
					// including when both limits are zero.
					if (limitBefore > 0 && limitAfter > 0) {
						add(LIMIT_BEFORE to  limitBefore)
						add(LIMIT_AFTER to  limitAfter)
						add(ANCHOR_ID to anchorId.toString())
					} else if (limitBefore > 0) {
						add(LIMIT to  limitBefore)
						add(TO_ID to anchorId.toString())
						add(NEED_LATEST to 1)
					} else {
						add(LIMIT to  limitAfter)
						add(FROM_ID to  anchorId.toString())
					}

					// multiple types OR special filters (e.g. Links only)
					if (types != null) {
						// A links filter replaces the types list rather than adding to it.
						if (types.isLinksFilter())
							add(LINKS_ONLY to  true)
						else
							add(TYPES to json.encodeToJsonElement(types.map { it.value }))
					}

					// A null chatId sends allChats=true with no talkers. "all" reaches the same
					// allChats=true through the helpers, but also sends a null talkers entry.
					if (chatId != null) {
						add(paramTalker(chatId))
						add(paramAllChats(chatId))
					}  else
						add(ALL_CHATS to true)
				})
			}
		}

		/**
		 * Requests the newest count messages of the chat through latest=1.
		 */
		class LatestMessages(requestId: Int?, chat: String, isWebchat: Boolean, val count: Int): MessageHistory(requestId = requestId,
			chat = chat, isWebchat = isWebchat, urlPath = historyUrl(isWebchat = isWebchat, url = null)) {
			override val parameters = ApiEndpoint.Parameters.build(listOf(
				NEED_LATEST to 1,
				// limit messages per request
				LIMIT to count,
				// chat filter
				paramTalker(chat),
				paramAllChats(chat)
			))
		}

		/* -- message/pinned --*/
		class PinnedMessages(val chatId: String, val fromSid: Long): MessageHistory(requestId = null, chat = chatId, isWebchat = false, urlPath = "/message/pinned") {
			/**
			 * Uses the fixed /message/pinned path and sends the chat as a plain account value
			 * rather than as talkers. isWebchat is always false here.
			 */
			override val parameters = ApiEndpoint.Parameters.build(listOf(
				// chat filter
				"account" to chatId,
				// pagination
				FROM_ID to fromSid.toString(),
			))
		}

		class WebChatBefore(chat: String, val beforeSid: Long?, val limit: Int = LIMIT_PER_REQUEST_N): MessageHistory(requestId = null,
			chat = chat, isWebchat = true, urlPath = historyUrl(isWebchat = true, url = null)) {
			/**
			 * Always uses the webchat history URL. When beforeSid is null, toId is null, leaving
			 * only latest=1 and the limit.
			 */
			override val parameters = ApiEndpoint.Parameters.build(listOf(
				NEED_LATEST to 1,
				// pagination
				TO_ID to beforeSid?.toString(),
				// limit messages per request
				LIMIT to limit,
				// chat filter
				paramTalker(chat),
				paramAllChats(chat)
			))
		}

		class ChatSync(val taskId: Int, chat: String, val fromSid: Long, val limit: Int): MessageHistory(requestId = null,
			chat = chat, isWebchat = false, urlPath = historyUrl(isWebchat = false, url = null)) {
			/**
			 * Uses the non-webchat /message/history path. The "sinceId" key equals FROM_ID, and
			 * latestIfExceedsLimit=1 is sent with every ChatSync request.
			 */
			override val parameters = ApiEndpoint.Parameters.build(listOf(
				// pagination
				"sinceId" to fromSid.toString(),
				// limit messages per request
				LIMIT to limit,
				"latestIfExceedsLimit" to 1,
				// chat filter
				paramTalker(chat),
				paramAllChats(chat)
			))
		}
	}
}
