// Stand-in for the video-call SDK (not served by any registry): the app's token and API endpoint.
package ru.ok.android.sdk.api.token

fun interface ApiTokenInfoProvider {
    fun getTokenInfo(): Info

    class Info(val token: String?, val endpoint: String?)
}
