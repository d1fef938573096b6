/*
 * Sends single requests to the server, each through its own queue object that starts on creation.
 * Each OneShotAction subclass sets a URL path, its parameters and a response class, and carries
 * success and error callbacks. The queue's internal listener picks the callback by the action's
 * type and casts the result to the matching response type. Before a failure is reported, it passes
 * a token-expiry check that may invalidate the token and enqueue the action again instead. The
 * companion functions build the queue, link the action to it and enqueue it; launch waits for the
 * result in a coroutine.
 */
package ellevio.api

import android.content.Context
import android.os.Build
import java.io.File
import java.net.URLEncoder
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.encodeToJsonElement
import ellevio.serverApi
import ellevio.errors.ExternalServiceException
import ellevio.errors.FileApiExceptionProvider
import ellevio.errors.MangoApiException
import ellevio.http.ApiCredentialsProvider
import ellevio.http.ApiEndpoint
import ellevio.http.AsyncWrapper
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpRequestMethod
import ellevio.http.HttpResponse
import ellevio.http.ListenerWrapper
import ellevio.http.QueueEndpoint
import ellevio.messenger.AppSettings
import ellevio.messenger.AuthStorage
import ellevio.serialization.xson.Serializer
import ellevio.singletons.Log
import ellevio.singletons.PermissionUtils
import ellevio.utils.uiHandler

/**
 * A queue of the ONE_SHOT type, with autoStart on; authStorage is kept only for the token-expiry
 * check on failures.
 */
class OneShotApi
constructor(
    context: Context,
    tag: String,
    private val authStorage: AuthStorage?,
    credentialsProvider: ApiCredentialsProvider)
: EllevioApiHttpQueue(
    context,
    HttpQueueType.Name.ONE_SHOT,
    autoStart = true,
    credentialsProvider = credentialsProvider,
    tag = tag) {

  // Callbacks default to no-ops, so a result that arrives before onSuccess or onError is set is
  // dropped without notice.
  @Suppress("UNCHECKED_CAST")
  sealed class OneShotAction<T>(
      urlPath: String,
      method: HttpRequestMethod = HttpRequestMethod.POST,
      baseUrl: String = serverApi.URI_API_BASE,
      attachment: ApiEndpoint.Attachment? = null)
  : PostJsonAction(urlPath, method = method, baseUrl = baseUrl, attachment = attachment) {

    /**
     * Set by run or launch just before enqueueing; while it is null, cancel does nothing because
     * of the safe call.
     */
    var api: OneShotApi? = null
    /**
     * Fixed at false and final, so no action subclass can change it.
     */
    final override val canSave: Boolean = false

    internal var _onSuccess: (HttpResponse, T) -> Unit = {_, _ ->}
      private set
    internal var _onError: (HttpResponse?, Throwable) -> Unit = {_, _ ->}
      private set

    fun cancel() {
      api?.removeObsoleteActionsByEndpoint(this)
    }

    /**
     * Returns the same action so calls can be chained, as launch does with onError.
     */
    fun onSuccess(value: (HttpResponse, T) -> Unit): OneShotAction<T> {
      _onSuccess = value
      return this
    }

    fun onError(value: (HttpResponse?, Throwable) -> Unit): OneShotAction<T> {
      _onError = value
      return this
    }

    /**
     * Declares its own reified T, which shadows the class parameter, so the cast is checked
     * against the type named at the call site; a value of another type, or null for a non-null
     * type, throws there.
     */
    inline fun <reified T> cast(any: Any?): T {
      return any as T
    }
  }

  override val internalListener = AsyncWrapper(TAG, uiHandler, object : Listener {
    override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
      // The action's type decides the result type for the cast; a QueueEndpoint not listed here
      // throws NotImplementedError, so a new action needs a branch here and in onRequestFail.
      @Suppress("UNCHECKED_CAST")
      when (endpoint) {
        is Register -> (endpoint as OneShotAction<Responses.Register>)._onSuccess(resp, endpoint.cast<Responses.Register>(value))
        is Time -> (endpoint as OneShotAction<Long>)._onSuccess(resp, endpoint.cast<Long>(value))
        is UploadBugreport -> {
          // Even a success goes through FileApiExceptionProvider with the status and body, using
          // an empty string for a null body; if it throws, only onError runs.
          try {
            FileApiExceptionProvider.check(resp.statusCode, resp.body ?: "", null, null)
          } catch (e: Throwable) {
            endpoint._onError(resp, e)
            return
          }
          (endpoint as OneShotAction<Responses.UploadBugreport>)
              ._onSuccess(resp, endpoint.cast<Responses.UploadBugreport>(value))
        }
        is SentryConfig ->
          (endpoint as OneShotAction<Responses.SentryConfiguration>)._onSuccess(resp, endpoint.cast<Responses.SentryConfiguration>(value))
        is IsCallHandled ->
          (endpoint as OneShotAction<Responses.IsCallHandled>)._onSuccess(resp, endpoint.cast<Responses.IsCallHandled>(value))
        is ProductIdPasswordSettings ->
          (endpoint as OneShotAction<Responses.PasswordSettings>)._onSuccess(resp, endpoint.cast<Responses.PasswordSettings>(value))
        is GlobalFeatures ->
          (endpoint as OneShotAction<Responses.ProductIdFeatures>)._onSuccess(resp, endpoint.cast<Responses.ProductIdFeatures>(value))
        is ResetDeviceSettings ->
          (endpoint as OneShotAction<Responses.Empty>)._onSuccess(resp, endpoint.cast<Responses.Empty>(value))
        else -> throw NotImplementedError()
      }
    }

    // Returns null when the token was invalidated and the action re-enqueued,
    // otherwise the error to report.
    private fun checkTokenExpiredInternal(action: QueueEndpoint, response: HttpResponse?, error: Throwable): Throwable? {
      // Without authStorage the original error is returned unchanged.
      if (authStorage != null) {
        try {
          val credentials = credentialsProvider
          // Credentials count as global only when they differ from the empty, register and SIP
          // credentials held by authStorage.
          val isGlobalCredentials = credentials != AuthStorage.emptyCredentials &&
              credentials != authStorage.registerCredentials &&
              credentials != authStorage.sipCredentials
          val isExpiredException =
              error is ExternalServiceException.TokenExpired ||
              error is MangoApiException.TokenExpired

          // Retries only while errorCount is 0 or 1; from 2 on, the expiry error is reported
          // instead of being retried again.
          if (isGlobalCredentials && action.errorCount < 2 && isExpiredException) {
            // The token is taken from the failed request's headers, or is empty if the header or
            // response is missing.
            val token = response?.requestHeaders?.get("X-AUTH-TOKEN") ?: ""
            authStorage.invalidateMangoToken(action.urlPath.orEmpty(), token, error)
            enqueueAction(action)
            return null
          }
        } catch (e: Throwable) {
          // If the check itself throws, that exception is reported in place of the original error.
          return e
        }
      }
      return error
    }

    override fun onRequestFail(endpoint: QueueEndpoint, request: HttpRequest, resp: HttpResponse?, error: Throwable): Boolean {
      // A null result means the action was enqueued again, so the callbacks are skipped and only
      // the retried request's outcome reaches them.
      val newError: Throwable = checkTokenExpiredInternal(endpoint, resp, error) ?: return true
      @Suppress("UNCHECKED_CAST")
      when (endpoint) {
        is Register -> endpoint._onError(resp, newError)
        is Time -> endpoint._onError(resp, newError)
        is UploadBugreport -> endpoint._onError(resp, newError)
        is SentryConfig -> endpoint._onError(resp, newError)
        is IsCallHandled -> endpoint._onError(resp, newError)
        is ProductIdPasswordSettings -> endpoint._onError(resp, newError)
        is GlobalFeatures -> endpoint._onError(resp, newError)
        is ResetDeviceSettings -> endpoint._onError(resp, newError)
        else -> throw NotImplementedError()
      }
      return true
    }

    // Session-expired and not-authorized events are ignored here, and every endpoint may run.
    override fun onSessionExpired() {}
    override fun onNonAuthorized() {}
    override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean {
      return true
    }
  })

  // Exposes the same listener under its wrapper type.
  val internalListenerWrapper: ListenerWrapper<*>
    get() = internalListener

  // Parsed as the primitive long type; no request parameters are sent.
  class Time : OneShotAction<Long>("/time", HttpRequestMethod.GET) {
    override val parameters: ApiEndpoint.Parameters? = null
    override fun responseClass() = java.lang.Long.TYPE
  }

  class Register(deviceId: String, deviceName: String, sip: String?)
  : OneShotAction<Responses.Register>("/register") {

    /**
     * sip may be null; the os value joins "android" with the platform release string.
     */
    override val parameters = ApiEndpoint.Parameters.build(listOf(
        "deviceId" to deviceId,
        "deviceName" to deviceName,
        "os" to "android ${Build.VERSION.RELEASE}",
        "ui" to PermissionUtils.device.vendorUI,
        "authType" to "token",
        "sip" to sip))

    override fun responseClass() = Responses.Register::class.java
  }

  // Sent as a multipart upload of the report file to the files base URL, with the query string
  // built in buildUrl.
  class UploadBugreport(
       report: File,
       deviceId: String?,
       logRequestId: String?,
       email: String?,
       isCallProblem: Boolean)
  : OneShotAction<Responses.UploadBugreport>(
      attachment = ApiEndpoint.Attachment.build(report),
      baseUrl = serverApi.URI_FILES_BASE,
      urlPath = buildUrl(deviceId, logRequestId, email, isCallProblem)
  ) {

    /**
     * buildUrl is in the companion because it runs in the superclass constructor argument, before
     * any instance exists.
     */
    companion object {
      private fun buildUrl(deviceId: String?, logRequestId: String?, email: String?,
                           isCallProblem: Boolean): String {
        // Optional values are added only when non-null. For example, deviceId = null, logRequestId
        // = "r1", email = null and isCallProblem = true give
        // "/upload_bugreps.php?platform=2&projectId=ellevio&isCallProblem=true&logRequestId=r1".
        var path = "/upload_bugreps.php?platform=2&projectId=ellevio&isCallProblem=$isCallProblem"
        // URLEncoder uses form encoding, so an email "a b@c" is added as "a+b%40c".
        if (deviceId != null)     { path += "&deviceId=${URLEncoder.encode(deviceId, "UTF-8")}" }
        if (logRequestId != null) { path += "&logRequestId=${URLEncoder.encode(logRequestId, "UTF-8")}" }
        if (email != null)        { path += "&email=${URLEncoder.encode(email, "UTF-8")}" }
        return path
      }
    }

    override val parameters: ApiEndpoint.Parameters? = null
    override fun requestFormat() = ApiEndpoint.RequestFormat.MULTIPART
    override fun responseClass() = Responses.UploadBugreport::class.java
    /**
     * 90 * 1000 gives a 90-second timeout for the upload.
     */
    override fun timeoutMs() = 90 * 1000
  }

  class SentryConfig : OneShotAction<Responses.SentryConfiguration>("/config/get/sentry") {
    override val parameters: ApiEndpoint.Parameters? = null
    override fun responseClass() = Responses.SentryConfiguration::class.java
  }

  class IsCallHandled(
      contextId: String,
      commId: String)
  : OneShotAction<Responses.IsCallHandled>("/calls/isCallEnded") {

    /**
     * commId is sent under the name "callId".
     */
    override val parameters = ApiEndpoint.Parameters.build(listOf(
        "contextId" to contextId,
        "callId" to commId))

    override fun responseClass() = Responses.IsCallHandled::class.java
  }

  class ProductIdPasswordSettings(val productId: String)
  : OneShotAction<Responses.PasswordSettings>("/product/getPasswordSettings") {
    override val parameters = ApiEndpoint.Parameters.build(listOf("productId" to productId))
    override fun responseClass() = Responses.PasswordSettings::class.java
  }

  class GlobalFeatures
  : OneShotAction<Responses.ProductIdFeatures>("/feature/getGlobal") {
    // Declared as Nothing?, so null is the only possible value.
    override val parameters: Nothing? = null
    override fun responseClass() = Responses.ProductIdFeatures::class.java
  }

  class ResetDeviceSettings(serializer: Serializer, settings: AppSettings) :
      OneShotAction<Responses.Empty>("/settings/save") {

    /**
     * The settings are encoded twice: the whole AppSettings through its explicit serializer, and
     * the push subset from asPushSettings.
     */
    override val parameters: ApiEndpoint.Parameters? = ApiEndpoint.Parameters.build(listOf(
      "appSettings" to serializer.xson
          .encodeToJsonElement(AppSettings.serializer(), settings),
      "pushSettings" to serializer.xson
          .encodeToJsonElement(settings.asPushSettings())
    ))

    override fun responseClass() = Responses.Empty::class.java
  }

  // Runs only if the runtime finalizes this queue, and logs that it did.
  protected fun finalize() {
    Log.i(TAG, "#finalize")
  }

  companion object {

    /**
     * Fire-and-forget: the caller sets the callbacks before calling this, and each call builds a
     * new queue whose tag is prefixed, so "boot" becomes "OneShotApi_boot".
     */
    fun <T>run(
        context: Context,
        tag: String,
        action: OneShotAction<T>,
        authStorage: AuthStorage?,
        credentialsProvider: ApiCredentialsProvider
    ) {
      OneShotApi(context, "OneShotApi_${tag}", authStorage, credentialsProvider).run {
        action.api = this
        enqueueAction(action)
      }
    }

    suspend fun <T>launch(
        context: Context,
        tag: String,
        action: OneShotAction<T>,
        authStorage: AuthStorage?,
        credentialsProvider: ApiCredentialsProvider
    ): Pair<HttpResponse, T> {
      // The callbacks are installed before enqueueing and replace any set by the caller; success
      // resumes with the response and the data, and errors resume by throwing.
      return suspendCancellableCoroutine { cont ->
        action.onSuccess { resp, data ->  cont.resume(resp to data, null) }
            .onError { _, error ->  cont.resumeWithException(error) }
        OneShotApi(context, "OneShotApi_${tag}", authStorage, credentialsProvider).run {
          // Cancelling the coroutine removes this action from the queue through a predicate that
          // matches it by reference.
          cont.invokeOnCancellation { removeObsoleteActionsByEndpoint { it == action } }
          action.api = this
          enqueueAction(action)
        }
      }
    }
  }
}
