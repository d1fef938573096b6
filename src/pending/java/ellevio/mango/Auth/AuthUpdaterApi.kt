/*
 * Keeps the profile's Mango auth and refresh tokens current through an HTTP queue. refresh
 * registers the caller's listener and, unless a request is already running, enqueues a token
 * refresh, or a full login from the profile's device id and SIP credentials when a token is empty.
 * The queue's internal listener stores new tokens, falls back to full login when a refresh is
 * rejected, and answers waiting listeners once.
 */
package ellevio.mango.Auth

import com.pelmebex.talker.App
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import ellevio.classes.Listeners
import ellevio.http.ApiEndpoint
import ellevio.http.ApiServiceErrors
import ellevio.http.HttpErrors
import ellevio.http.HttpQueue
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpResponse
import ellevio.http.QueueEndpoint
import ellevio.http.malformed
import ellevio.mango.MangoApiErrors
import ellevio.mango.MangoApiQueue
import ellevio.messenger.Profile
import ellevio.serialization.jsonWithNulls
import ellevio.serialization.xson.SerializerImpl
import ellevio.singletons.Log

class AuthUpdaterApi(private val profile: Profile) : MangoApiQueue(
		HttpQueueType.Name.MANGO_AUTH, AuthErrors,
		App.instance, SerializerImpl(jsonWithNulls)),
		MangoAuthorizeUpdater {

	/**
	 * Set before enqueueing and cleared in each success or failure callback and in reset; while
	 * true, refresh only adds its listener.
	 */
	override var isUpdating: Boolean = false

	init { start() }

	/**
	 * Listeners are one-shot: the list is copied and cleared before callbacks run, so each hears
	 * one outcome, and listeners added during dispatch wait for the next one.
	 */
	private val notifier = object : Listeners<MangoAuthorizeUpdater.Listener>() {
		fun onError(action: QueueEndpoint, error: Throwable) {
			if (__listeners.isEmpty()) return
			val listeners = __listeners.toList()
			__listeners.clear()
			for (listener in listeners) listener.onError(action, error)
		}
		fun onNewToken(action: QueueEndpoint, authToken: String, refreshToken: String) {
			if (__listeners.isEmpty()) return
			val listeners = __listeners.toList()
			__listeners.clear()
			for (listener in listeners) listener.onNewToken(action, authToken, refreshToken)
		}
	}

	override val internalListener: HttpQueue.Listener =
	object: HttpQueue.Listener {
		override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
			isUpdating = false
			try {
				val result = value as MangoAuthorizerEndpoints.Responses.Auth
				// An empty or absent token in the response falls back to the one the Refresh
				// request carried; an AuthVpbx request has no such fallback.
				val newAuthToken = result.auth_token?.takeIf { it.isNotEmpty() }
					?: (endpoint as? MangoAuthorizerEndpoints.Refresh)?.authToken
				val newRefreshToken = result.refresh_token?.takeIf { it.isNotEmpty() }
					?: (endpoint as? MangoAuthorizerEndpoints.Refresh)?.refreshToken
				if (newAuthToken.isNullOrEmpty()) {
					// malformed cannot return, which lets newAuthToken be used as non-null below;
					// its exception lands in the catch and reaches listeners through onError.
					resp.body.malformed("empty 'auth_token'")
				}
				Log.d(TAG, "#got new auth_token")
				profile.mangoAuthToken = newAuthToken
				// An empty refresh token keeps the stored one, while listeners receive an empty
				// string.
				if (!newRefreshToken.isNullOrEmpty())
					profile.mangoRefreshToken = newRefreshToken
				notifier.onNewToken(endpoint, newAuthToken, newRefreshToken.orEmpty())
			} catch (e: Throwable) {
				Log.e(TAG, "#on error $endpoint, $e (${e.message})")
				notifier.onError(endpoint, e)
			}
		}

		override fun onRequestFail(endpoint: QueueEndpoint, req: HttpRequest, resp: HttpResponse?, error: Throwable): Boolean {
			isUpdating = false
			Log.e(TAG, "#on error $endpoint, $error (${error.message})")
			val needToRefresh = (error is MangoApiErrors.TokenExpired
					|| error is ApiServiceErrors.MalformedResponse
					|| (error is ApiServiceErrors.UnknownFatalServerError && error.code == 404))
			// Clearing both tokens makes the refresh call choose AuthVpbx; isUpdating is already
			// false so it is not skipped, and the listeners stay registered for that login's
			// result.
			if (endpoint is MangoAuthorizerEndpoints.Refresh && needToRefresh) {
				/* refreshToken has expired - need to do the full AuthVpbx logon */
				profile.mangoAuthToken = ""
				profile.mangoRefreshToken = ""
				refresh(profile.mangoAuthToken, profile.mangoRefreshToken, null)
				return true
			}
			// Other errors leave listeners registered with isUpdating false, so a later refresh
			// call enqueues a new request.
			if (error is HttpErrors.UnrecoverableError)
				notifier.onError(endpoint, error)
			return false
		}

		override fun onCanRunEndpoint(endpoint: QueueEndpoint) = true
		override fun onCancelRequest(endpoint: QueueEndpoint, request: HttpRequest?) { }
	}

	override fun refresh(authToken: String, refreshToken: String, listener: MangoAuthorizeUpdater.Listener?) {
		if (listener != null) notifier.addListener(listener)
		if (isUpdating) {
			Log.w(TAG, "обновление токена уже запрошено")
			return
		}
		isUpdating = true
		enqueueAction(
			if (authToken.isNotEmpty() && refreshToken.isNotEmpty())
				MangoAuthorizerEndpoints.Refresh(authToken, refreshToken)
			else
				MangoAuthorizerEndpoints.AuthVpbx.build(
					serializer, profile.deviceId, profile.sipAccount, profile.sipPassword, null, listener))
	}
	/**
	 * Waiting listeners are dropped without being called before the queue restarts.
	 */
	override fun reset(abortRunning: Boolean) {
		super.reset(abortRunning)
		isUpdating = false
		notifier.__listeners.clear()
		start()
	}

	/** Converts a fetched response into the API's typed error.
	 * On success returns the result [T] of the response */
	override fun <T> endpointResultBuilder(endpoint: ApiEndpoint, request: HttpRequest, response: HttpResponse, classOfT: Class<T>): T {
		// A null body is parsed as an empty string; anything other than a JSON object, for example
		// an array, becomes MalformedResponse.
		val deserialized = serializer.deserialize(response.body ?: "")
		if (deserialized !is JsonObject)
			throw ApiServiceErrors.MalformedResponse(
				response.body ?: "", "Ответ сервера не соответствует схеме ${JsonObject::class.java.simpleName}")
		// A missing or non-integer result field counts as 0 before it is compared with
		// errors.SUCCESS.
		val result = deserialized["result"]?.jsonPrimitive?.intOrNull ?: 0
		if (result != errors.SUCCESS) throw errors.toApiError(
			result, response.statusCode, response.body ?: "")
		return serializer.fromJsonTree(deserialized, classOfT)
	}
}
