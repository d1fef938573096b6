/*
 * Fetches the video-call configuration through an HTTP queue that runs with empty credentials.
 * getConfig enqueues a GetConfig action, and the queue listener routes that action's success or
 * failure back to its completion callback. If a failure says the internet is unavailable but the
 * device does have internet, it is turned into VideoCallsApiException.VpnRequired first. Endpoints
 * that are not BaseVksAction are reported with Log.wtf.
 */
package ellevio.mango.vkcalls

import android.content.Context
import com.pelmebex.talker.App
import kotlinx.serialization.Serializable
import ellevio.api.EllevioApiHttpQueue
import ellevio.errors.NetworkException
import ellevio.errors.VideoCallsApiException
import ellevio.http.ApiEndpoint
import ellevio.http.HttpRequest
import ellevio.http.HttpResponse
import ellevio.http.QueueEndpoint
import ellevio.http.UiWrapper
import ellevio.messenger.AuthStorage
import ellevio.singletons.Log
import ellevio.utils.currentStackTrace
import ellevio.utils.isInternetAvailable

/**
 * Информационные вызовы ВКС с пустыми учётными данными
 */
class SuvksInfoHttpApi(context: Context) : SuvksHttpApi(context, AuthStorage.emptyCredentials) {

    override val internalListener: UiWrapper<EllevioApiHttpQueue.Listener> =
        UiWrapper(TAG, object : EllevioApiHttpQueue.Listener {
            override fun onNonAuthorized() {}
            override fun onSessionExpired() {}

            // Returning true lets every endpoint run without any authorization check, which suits
            // the empty credentials.
            override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean {
                // не авторизуемся никогда, ничего не проверяем
                return true
            }

            override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
                if (endpoint !is BaseVksAction) {
                    Log.wtf("check", currentStackTrace)
                }
                when (endpoint) {
                    is GetConfig -> endpoint.completion(value as? Config, null)
                }
            }

            override fun onRequestFail(endpoint: QueueEndpoint, request: HttpRequest, resp: HttpResponse?, error: Throwable): Boolean {
                if (endpoint !is BaseVksAction) {
                    Log.wtf("check", currentStackTrace)
                }

                // сеть есть, но сервер недоступен — скорее всего нужен VPN
                var failure = error
                // For example, a reported InternetUnavailable while isInternetAvailable() is true
                // becomes VpnRequired, and any other error passes through unchanged.
                if (failure is NetworkException.InternetUnavailable && App.instance.isInternetAvailable()) {
                    failure = VideoCallsApiException.VpnRequired()
                }

                when (endpoint) {
                    is GetConfig -> {
                        endpoint.completion(null, failure)
                        // GetConfig failures return true after the callback. Every other endpoint
                        // falls through to false.
                        return true
                    }
                }

                return false
            }
        })

    fun getConfig(completion: (resp: Config?, failure: Throwable?) -> Unit) {
        enqueueAction(GetConfig(completion = completion))
    }

    @Serializable
    class Config(
        val appKey: String?, // ключ приложения
        val appEnv: String?, // имя окружения
        val appHost: String?, // хост окружения
    )

    private class GetConfig(
        val completion: (resp: Config?, failure: Throwable?) -> Unit,
    ) : BaseVksAction(urlPath = "/vks/v1/config/get") {
        override val parameters: ApiEndpoint.Parameters? = ApiEndpoint.Parameters.build(
            listOf("platform" to "6"),
        )

        /**
         * The class returned here is the type that onRequestSuccess expects value to have.
         */
        override fun responseClass(): Class<Config> = Config::class.java
    }
}
