/*
 * Top-level entry for video calls: it holds the active call (null when there is none) and notifies
 * listeners when that changes. It starts joins with progress callbacks, handles invite, dismiss,
 * missed and session-update events for a VksCallId, and tracks invite times per access key. The
 * companion converts between meeting or join URLs and access keys, picking the URL pair by
 * comparing serverApi.VK_SUVKS_BASE with the prod, pres and dev configs.
 */
package ellevio.mango.vkcalls

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.lifecycle.Lifecycle

import ru.ok.android.externcalls.sdk.id.ParticipantId

import ellevio.BaseUriConfig
import ellevio.serverApi
import ellevio.errors.NetworkException
import ellevio.messenger.VideoSessionMessage
import ellevio.utils.suppress

interface VideoCalls {
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    val activeCall: VideoCall?

    var myNick: String

    val callRecords: VideoCallRecords

    fun join(
        context: Context,
        lifecycle: Lifecycle,
        params: JoinParameters.Options,
        onProgress: VideoCallProgress,
    )

    /**
     * intent is nullable, so a previously stored capture intent can be replaced with null.
     */
    fun setScreenCaptureIntent(intent: Intent?)

    fun getInviteTime(accessKey: String, id: ParticipantId): Long?

    fun getInvited(accessKey: String): Map<VksAccount, Long>

    fun handleInvite(ts: Long, callId: VksCallId, from: String)

    fun decline(ts: Long, callId: VksCallId)

    fun handleDismiss(ts: Long, callId: VksCallId)

    fun handleMissed(ts: Long, callId: VksCallId, from: String)

    fun handleSessionUpdate(update: VideoSessionMessage)

    /**
     * Returns a nullable VideoCall, so a join can finish without a call object.
     */
    suspend fun joinConference(joinTo: JoinParameters): VideoCall?

    @Throws(NetworkException.MalformedResponse::class)
    suspend fun createJoinUrl(): String

    suspend fun invite(accessKey: String, sessionId: String?, abonentIds: List<Long>)

    interface Listener {
        fun activeCallChanged()
    }

    companion object {
        const val INVITE_TIMEOUT: Long = 60000L
        private const val URL_VK_JOIN = "https://join.meet.example"
        private const val URL_VK_URL = "https://meet.example/meetings"

        private const val URL_VK_JOIN_DEV = "https://join-dev.meet.example"
        private const val URL_VK_URL_DEV = "https://web-dev.meet.example/meetings"

        private const val URL_VK_JOIN_PRES = "https://join-pres.meet.example"
        private const val URL_VK_URL_PRES = "https://web-pres.meet.example/meetings"

        /**
         * Extracts the accessKey from a meeting or join URL.
         *
         * @param url URL from chat message
         * @return accessKey or null if passed URL isn't a meeting or join URL
         */
        fun accessKeyFromJoinUrl(url: String): String? {
            // Maps the current backend to its pair of meeting-URL prefix (first) and join-URL
            // prefix (second); an unrecognised backend falls back to the prod pair.
            val urls =
                when (serverApi.VK_SUVKS_BASE) {
                    BaseUriConfig.PROD_CONFIG.VK_SUVKS_BASE -> URL_VK_URL to URL_VK_JOIN
                    BaseUriConfig.PRES_CONFIG.VK_SUVKS_BASE -> URL_VK_URL_PRES to URL_VK_JOIN_PRES
                    BaseUriConfig.DEV_CONFIG.VK_SUVKS_BASE -> URL_VK_URL_DEV to URL_VK_JOIN_DEV
                    else -> URL_VK_URL to URL_VK_JOIN
                }
            val dynamicBaseUrl = urls.first
            val shortBaseUrl = urls.second
            // Both prefixes are non-empty constants, so in practice only an empty url returns null
            // here.
            if (url.isEmpty() || dynamicBaseUrl.isEmpty() || shortBaseUrl.isEmpty()) {
                return null
            }
            return when {
                // Meeting URLs carry the key as the last path segment, e.g. ".../meetings/abc"
                // gives "abc".
                url.startsWith(dynamicBaseUrl) -> suppress {
                    Uri.parse(url).lastPathSegment
                }
                url.startsWith(shortBaseUrl) -> suppress {
                    Uri.parse(url).getQueryParameter("accessKey")
                }
                url.startsWith(URL_VK_URL) -> suppress {
                    Uri.parse(url).lastPathSegment
                }
                url.startsWith(URL_VK_JOIN) -> suppress {
                    Uri.parse(url).getQueryParameter("accessKey")
                }
                else -> null
            }
        }

        fun joinUrlFromAccessKey(accessKey: String): String {
            // Builds the join URL for the current backend, with an unknown backend treated as
            // prod; accessKeyFromJoinUrl(joinUrlFromAccessKey("abc")) returns "abc" under the same
            // backend via the accessKey branch.
            return when(serverApi.VK_SUVKS_BASE) {
                BaseUriConfig.PROD_CONFIG.VK_SUVKS_BASE -> "https://join.meet.example/?accessKey=$accessKey"
                BaseUriConfig.PRES_CONFIG.VK_SUVKS_BASE -> "https://join-pres.meet.example/?accessKey=$accessKey"
                BaseUriConfig.DEV_CONFIG.VK_SUVKS_BASE -> "https://join-dev.meet.example/?accessKey=$accessKey"
                else -> "https://join.meet.example/?accessKey=$accessKey"
            }
        }

        fun isValidJoinUrl(url: String): Boolean {
            // A URL counts as valid only if a key comes out, so a matching prefix whose parse
            // yields null still counts as invalid.
            return accessKeyFromJoinUrl(url) != null
        }
    }
}
