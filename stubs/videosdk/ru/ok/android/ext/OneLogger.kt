// Stand-in for the video-call SDK (not served by any registry): the SDK's event logger; it keeps the
// client it was given and sends nothing.
package ru.ok.android.ext

object OneLogger {
    class ApiClient(val appKey: String, val deviceId: String)

    var client: ApiClient? = null
        private set

    @JvmStatic
    fun mkDefaultApiClient(appKey: String, deviceId: String) = ApiClient(appKey, deviceId)

    @JvmStatic
    fun init(client: ApiClient) {
        this.client = client
    }
}
