// Stand-in for the video-call SDK (not served by any registry): the SDK's API client. It makes no
// requests; it turns the app's token into a session kept in the app's session store.
package ru.ok.android.sdk.api

import java.util.UUID
import ru.ok.android.api.core.ApiInvocationException
import ru.ok.android.sdk.api.session.ApiSessionStore
import ru.ok.android.sdk.api.token.ApiTokenInfoProvider

class OkApi private constructor(
    val appKeyProvider: AppKeyProvider,
    val sessionStore: ApiSessionStore,
    val tokenInfoProvider: ApiTokenInfoProvider,
    val deviceIdProvider: DeviceIdProvider,
) {
    fun interface AppKeyProvider { fun getAppKey(): String }
    fun interface DeviceIdProvider { fun getDeviceId(): String }

    /** The stored session, or a new one opened with the app's token; no token and no session is an API error. */
    @Throws(ApiInvocationException::class)
    fun session(): ApiSessionStore.SessionInfo {
        sessionStore.getSessionInfo()?.let { return it }
        val info = tokenInfoProvider.getTokenInfo()
        val token = info.token ?: throw ApiInvocationException(102, "PARAM_SESSION_EXPIRED: no token")
        val session = ApiSessionStore.SessionInfo(
            "${appKeyProvider.getAppKey()}.${deviceIdProvider.getDeviceId()}.${token.hashCode()}",
            UUID.randomUUID().toString(),
            info.endpoint
        )
        sessionStore.setSessionInfo(session)
        return session
    }

    fun resetSession() = sessionStore.setSessionInfo(null)

    class Builder {
        private var appKeyProvider: AppKeyProvider? = null
        private var sessionStore: ApiSessionStore? = null
        private var tokenInfoProvider: ApiTokenInfoProvider? = null
        private var deviceIdProvider: DeviceIdProvider? = null

        fun setAppKeyProvider(provider: AppKeyProvider) = apply { appKeyProvider = provider }
        fun setSessionStore(store: ApiSessionStore) = apply { sessionStore = store }
        fun setTokenInfoProvider(provider: ApiTokenInfoProvider) = apply { tokenInfoProvider = provider }
        fun setDeviceIdProvider(provider: DeviceIdProvider) = apply { deviceIdProvider = provider }
        fun build() = OkApi(
            requireNotNull(appKeyProvider), requireNotNull(sessionStore),
            requireNotNull(tokenInfoProvider), requireNotNull(deviceIdProvider)
        )
    }
}
