/*
 * Turns url-sharing JSON from signaling into UrlSharingState updates for the listener proxy. Both
 * entry points ask the parser for a room-scoped record and return silently when it yields null.
 * Otherwise they report the room id with a SignalingUrlSharingInfo, or with null when no url is
 * present.
 */
package ru.ok.android.webrtc.signaling.urlsharing

import org.json.JSONObject

import ru.ok.android.webrtc.listeners.CallUrlSharingListener
import ru.ok.android.webrtc.listeners.proxy.UrlSharingListenerProxy

class UrlSharingHandler(
    private val urlSharingListenerProxy: UrlSharingListenerProxy,
    private val parser: UrlSharingParser
) {
    fun handleUrlSharingInfoFromObject(json: JSONObject) {
        val info = parser.parseRoomUrlSharingInfoFromParent(json) ?: return
        // A null url drops the initiator too, so listeners see only the room with no active share.
        urlSharingListenerProxy.onUrlSharingInfoUpdated(
            CallUrlSharingListener.UrlSharingState(
                info.roomId,
                if (info.url != null) SignalingUrlSharingInfo(
                    info.initiator,
                    info.url
                ) else null
            )
        )
    }

    fun onInfoUpdated(notification: JSONObject) {
        val info = parser.parseRoomUrlSharingInfo(notification) ?: return
        urlSharingListenerProxy.onUrlSharingInfoUpdated(
            CallUrlSharingListener.UrlSharingState(
                info.roomId,
                if (info.url != null) SignalingUrlSharingInfo(
                    info.initiator,
                    info.url
                ) else null
            )
        )
    }
}
