/*
 * Wraps one HTTP request URL as a Sentry span and classifies the service it targets from its
 * scheme, host and path. At construction it asks the hub's actions which one claims the URL, and
 * that choice fixes configName. start() then either opens a standalone transaction or asks that
 * parent for a child span. Callers attach the span's trace and baggage headers to the request,
 * record the HTTP status and finish it once.
 */
package ellevio.sentry.actions

import io.sentry.SpanStatus
import okhttp3.HttpUrl
import ellevio.sentry.SentryHubImpl
import ellevio.sentry.ServiceName
import ellevio.serverApi
import ellevio.singletons.Log
import ellevio.utils.currentStackTrace

class SentryUrlRequest(
    override val hub: SentryHubImpl,
    private val url: HttpUrl,
) : SentryAction(null) {

    private val urlPath = url.encodedPath

    /**
     * The scheme and host are compared without the port. Example: the API base with "/stats/daily"
     * maps to Metrica.
     */
    override val serviceName = (url.scheme + "://" + url.host).let {
        when (it) {
            serverApi.URI_API_BASE -> urlPath.let {
                when {
                    it.startsWith("/autosecretary/") -> ServiceName.Attendant
                    it.startsWith("/stats/") -> ServiceName.Metrica
                    it.startsWith("/getContactByPhone") -> ServiceName.AddressBook
                    it.startsWith("/getCompanyByPhone") -> ServiceName.AddressBook
                    else -> ServiceName.Talker
                }
            }
            serverApi.URI_FILES_BASE -> urlPath.let {
                when {
                    it.startsWith("/avatars/") -> ServiceName.AvatarApi
                    it.startsWith("/personalAvatars/") -> ServiceName.AvatarApi
                    it.startsWith("/set_avatar.php") -> ServiceName.AvatarApi
                    else -> ServiceName.FileApi
                }
            }
            serverApi.MANGO_AUTH_BASE -> ServiceName.Auth
            serverApi.MANGO_CALLBACK_BASE -> ServiceName.Vpbx
            serverApi.VK_SUVKS_BASE -> ServiceName.VkVcs
            serverApi.MANGO_AB_BASE -> ServiceName.AddressBook
            else -> ServiceName.Unknown
        }
    }

    override val transactionName = urlPath
    /**
     * This is evaluated once at construction; a value equal to the base config means no action
     * claimed the URL.
     */
    override val configName = findParent()?.configName ?: super.configName

    private fun findParent(): SentryAction? =
        hub.allActions().find { it.isParentForUrl(url) }

    override fun start() {
        if (span != null)
            Log.wtf("check", currentStackTrace)
        if (span == null) {
            // The parent is looked up again here. The span stays null when the parent's
            // startUrlChild returns null, for example when the matching phase is not open.
            span =
                if (configName == super.configName)
                    newTransaction()
                else
                    findParent()?.startUrlChild(urlPath)

            span?.operation = transactionName
            span?.description = url.host
            span?.setTag("service", serviceName.toString())
        }
    }

    override fun finish(status: SpanStatus, error: Throwable?, ts: Long?) {
        // The span field is cleared before finishing, so any later finish call does nothing.
        val currentSpan = span
        if (currentSpan != null) {
            span = null
            hub.finishSpan(currentSpan, configName, status, error, ts)
        }
    }

    fun setStatus(httpStatus: Int) {
        span?.setTag("httpStatus", httpStatus.toString())
    }

    /**
     * Returns the header name and value as a pair, or null when there is no span.
     */
    fun toSentryTrace(): Pair<String, String>? =
        span?.toSentryTrace()?.let {
            it.name to it.value
        }

    fun toBaggageHeader(thirdPartyBaggageHeaders: List<String>): Pair<String, String>? =
        span?.toBaggageHeader(thirdPartyBaggageHeaders)?.let {
            it.name to it.value
        }

}
