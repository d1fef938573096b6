/*
 * Sends app statistics as POST requests through a stats HTTP queue that uses the statistics
 * credentials from the auth storage. Each request type subclasses a sealed action that carries its
 * JSON parameters and holds success and error callbacks, which are set by chained calls. oneShot
 * builds a fresh queue on the UI thread, links the action to it and enqueues it, unless statistics
 * sending is switched off. Results come back through an internal listener that routes them to the
 * matching action's callbacks.
 */
package ellevio.api

import android.content.Context
import android.os.Build
import android.os.Handler
import kotlinx.serialization.json.encodeToJsonElement
import ellevio.config.BuildType
import ellevio.errors.checkTokenExpired
import ellevio.http.ApiEndpoint
import ellevio.http.AsyncWrapper
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpRequestMethod
import ellevio.http.HttpResponse
import ellevio.http.ProtectedHttpQueue
import ellevio.http.QueueEndpoint
import ellevio.messenger.AuthStorage
import ellevio.messenger.Statistics
import ellevio.serialization.xson.Serializer
import ellevio.serverApi
import ellevio.singletons.Log
import ellevio.utils.uiHandler

class StatisticsApi(
    context: Context,
    callbackHandler: Handler,
    private val authStorage: AuthStorage
) :
    EllevioApiHttpQueue(context, HttpQueueType.Name.STATS, true, authStorage.statisticsCredentials) {

    sealed class StatisticsAction<T>(
        urlPath: String,
        method: HttpRequestMethod = HttpRequestMethod.POST,
        baseUrl: String = serverApi.URI_API_BASE,
        attachment: ApiEndpoint.Attachment? = null
    ) : PostJsonAction(urlPath, null, method, baseUrl, attachment) {

        /**
         * Set by oneShot before enqueueing. cancel does nothing while it is still null.
         */
        var api: StatisticsApi? = null

        override val canSave = false

        fun cancel() {
            api?.removeObsoleteActionsByEndpoint(this)
        }

        /**
         * The default callbacks do nothing, so an action without onSuccess or onError drops its
         * result. The setters are private, so these change only through the chaining methods
         * below.
         */
        internal var _onSuccess: ((resp: HttpResponse, value: T) -> Unit) = { _, _ -> /*no-op*/ }
            private set
        internal var _onError: ((resp: HttpResponse?, ex: Throwable) -> Unit) = { _, _ ->/*no-op*/ }
            private set

        fun onSuccess(value: ((resp: HttpResponse, value: T) -> Unit)): StatisticsAction<T> =
            this.apply {
                _onSuccess = value
            }

        fun onError(value: ((resp: HttpResponse?, ex: Throwable) -> Unit)): StatisticsAction<T> =
            this.apply {
                _onError = value
            }

        /**
         * An unchecked cast that the listener uses to pass the untyped response value to the typed
         * callback. Its reified T shadows the class's T.
         */
        inline fun <reified T> cast(any: Any?) = any as T
    }

    companion object {
        /// Sends a single action through a new StatisticsApi on the UI thread
        fun <T> oneShot(context: Context, action: StatisticsAction<T>, authStorage: AuthStorage) {
            // Returns before any queue is created when app statistics are turned off.
            if (!BuildType.devFeatures.metrica.sendAppStat)  return

            uiHandler.post {
                // A new queue is created for each call, and the action keeps a reference to it so
                // that cancel can remove it.
                val api = StatisticsApi(context, uiHandler, authStorage)
                action.api = api
                api.enqueueAction(action)
            }
        }
    }


    class StatsAppLaunch(deviceId: String, deviceName: String) :
        StatisticsAction<Responses.Empty>("/stats/appLaunch") {

        override val parameters = ApiEndpoint.Parameters.build(
            listOf(
                "deviceId" to deviceId, "deviceName" to deviceName,
                "os" to "android ${Build.VERSION.RELEASE}"
            )
        )

        override fun responseClass() = Responses.Empty::class.java

        /**
         * Hands filtering to the queue's endpoint filter. StatsPushDelivered does not do this and
         * keeps the inherited filter.
         */
        override fun onFilter(
            queue: ProtectedHttpQueue,
            enqueuedActions: List<QueueEndpoint>,
            runningActions: Map<HttpRequest, QueueEndpoint>
        ) = queue.onFilterEndpoint(this)
    }


    class StatsPushDelivered(pushEventId: String) :
        StatisticsAction<Responses.Empty>("/stats/notifyPushDelivered") {

        override val parameters = ApiEndpoint.Parameters.build(listOf("pushEventId" to pushEventId))

        override fun responseClass() = Responses.Empty::class.java
    }

    class StatsSend(serializer: Serializer, localId: String, events: List<Statistics.StatEvent>) :
        StatisticsAction<Responses.Empty>("/stats/send") {

        override val parameters = ApiEndpoint.Parameters.build(
            listOf(
                "localId" to localId, "events" to serializer.xson.encodeToJsonElement(
                    events
                )
            )
        )

        override fun responseClass() = Responses.Empty::class.java

        override fun onFilter(
            queue: ProtectedHttpQueue,
            enqueuedActions: List<QueueEndpoint>,
            runningActions: Map<HttpRequest, QueueEndpoint>
        ) = queue.onFilterEndpoint(this)
    }


    /**
     * Built with the constructor's callback handler. Unauthorized and session-expired notices are
     * ignored, and every endpoint is allowed to run.
     */
    protected override val internalListener: AsyncWrapper<EllevioApiHttpQueue.Listener> =
        AsyncWrapper(TAG, callbackHandler, object : EllevioApiHttpQueue.Listener {
            override fun onNonAuthorized() {
                /*no-op*/
            }


            override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
                // Matches the concrete action type so that the value is cast to that action's
                // response type before its success callback runs.
                when (endpoint) {
                    is StatsAppLaunch -> endpoint._onSuccess(resp, endpoint.cast(value))
                    is StatsSend -> endpoint._onSuccess(resp, endpoint.cast(value))
                    is StatsPushDelivered -> endpoint._onSuccess(resp, endpoint.cast(value))
                    else -> TODO()
                }
            }

            override fun onRequestFail(
                endpoint: QueueEndpoint,
                request: HttpRequest,
                resp: HttpResponse?,
                error: Throwable
            ): Boolean {
                // When the token check returns null, the failure counts as handled and no error
                // callback runs. Otherwise the exception it returns, not the raw error, is passed
                // to the action.
                val ex = checkTokenExpired(this@StatisticsApi, authStorage, endpoint, resp, error)
                    ?: return true

                when (endpoint) {
                    is StatsAppLaunch -> endpoint._onError(resp, ex)
                    is StatsSend -> endpoint._onError(resp, ex)
                    is StatsPushDelivered -> endpoint._onError(resp, ex)
                    else -> TODO()
                }

                return true
            }

            override fun onSessionExpired() {
                /*no-op*/
            }

            override fun onCanRunEndpoint(endpoint: QueueEndpoint) = true
        })


    /**
     * Only logs when the garbage collector finalizes the queue.
     */
    protected fun finalize() {
        Log.i(TAG, "#finalize")
    }
}
