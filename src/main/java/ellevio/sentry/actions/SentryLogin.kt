/*
 * Records a login flow as one Sentry transaction, kept in the span inherited from SentryAction, in
 * which each user step becomes a child span. The companion's newIfNotCurrent reuses an open login
 * transaction or starts a new one, then logs which screen is shown. HTTP requests are attached to
 * the transaction through isParentForUrl and startUrlChild. The flow ends either in
 * finishWithError, or in loginDone followed later by sipDone, which copies the SIP registration
 * transaction into this one and finishes both.
 */
package ellevio.sentry.actions

import io.sentry.ISpan
import io.sentry.ITransaction
import io.sentry.Instrumenter
import io.sentry.Span
import io.sentry.SpanStatus
import okhttp3.HttpUrl
import ellevio.errors.ApiException
import ellevio.errors.AuthApiException
import ellevio.errors.MangoApiException
import ellevio.errors.NetworkException
import ellevio.sentry.SentryHub
import ellevio.sentry.ServiceName
import ellevio.sentry.eraseLogin
import ellevio.sentry.erasePrivate
import ellevio.serverApi

class SentryLogin private constructor() : SentryAction(null) {
    enum class Actions {
        Show,
        UseSSO,
        UsePassword,
        UseCode,
        EnterPin,
        SecondFactor,
        SipSelected,
        NewConfiguration,
        NetworkStateChange,
        OpenSsoBrowser,
        OpenOidcBrowser,
        LoginDone,
        SipRegister,
    }

    enum class LoginScreen {
        LoginByPassword    ,
        LoginByCode        ,
        LoginBySso         ,
        LoginByOidc        ,
        CreatePassword     ,
        ChangePassword     ,
        EnterPin           ,
        SecondFactor       ,
    }

    override val serviceName: ServiceName = ServiceName.Auth

    /**
     * Cleared by loginDone, so requests made after a successful login are no longer attributed to
     * this transaction.
     */
    private var allowLoginRequest: Boolean = true
    override fun isParentForUrl(url: HttpUrl): Boolean {
        if (!allowLoginRequest) return false
        // Only an unfinished span can parent requests. For example, a URL whose scheme and host
        // equal URI_API_BASE and whose path is "/stats/x" gets false, while any other host gets
        // true.
        if (span != null && span?.isFinished != true) {
            // stats and time requests to the API server don't belong to the login
            if (url.scheme + "://" + url.host == serverApi.URI_API_BASE) {
                if (url.encodedPath.startsWith("/stats/")) return false
                if (url.encodedPath == "/time") return false
            }
            return true
        }
        return false
    }


    /**
     * Returns the most recent unfinished child whose operation equals the action name. It returns
     * null when the span is not an ITransaction or no such child exists.
     */
    private fun findOp(actionType: Actions): Span? =
        (span as? ITransaction)?.spans
            ?.lastOrNull() { it.operation == actionType.name && !it.isFinished }

    /**
     * Register, auth and SIP credential paths hang directly off the transaction. Any other path
     * goes under the open UseSSO step, or gets no span at all when that step is not open.
     */
    override fun startUrlChild(urlPath: String): ISpan? {
        when {
            urlPath.startsWith("/register") -> {
                return span?.startChild(urlPath)
            }
            urlPath.startsWith("/auth/") -> {
                return span?.startChild(urlPath)
            }
            urlPath.startsWith("/credentials/sip") -> {
                return span?.startChild(urlPath)
            }
        }
        return findOp(Actions.UseSSO)?.startChild(urlPath)
    }

    /**
     * Each action is a child span finished at once, so it marks a point in time. The transaction's
     * own operation is overwritten with the latest action name.
     */
    fun addAction(
        action: Actions,
        description: String?,
        data: Map<String, Any>?
    ) {
        span?.let {
            val message = it.startChild(action.name, description)
            try {
                span?.operation = action.name
                data?.forEach { item -> message.setData(item.key, item.value) }
                hub?.finishSpan(message, configName, SpanStatus.OK, null)
            } catch (e: Throwable) {
                hub?.finishSpan(message, configName, SpanStatus.INTERNAL_ERROR, e)
            }
        }
    }

    fun newConfiguration(name: String) {
        addAction(Actions.NewConfiguration, name, null)
    }

    fun startLoginWithSSO(productUUID: String) {
        setLogin(productUUID)
        span?.setTag("loginType", "sso")
        span?.setTag("productUUID", productUUID)
        // This child stays open until endLoginWithSSO finishes it. Until then, findOp uses it as
        // the parent for requests that startUrlChild does not route elsewhere.
        span?.startChild(Actions.UseSSO.name, productUUID)
        span?.setTag("byWebView", "true")
    }

    fun endLoginWithSSO() {
        findOp(Actions.UseSSO)?.let {
            hub?.finishSpan(it, configName, SpanStatus.OK, null)
        }
    }

    fun ssoOpenBrowser() {
        span?.setTag("byWebView", "false")
        ((findOp(Actions.UseSSO)?: span)?.startChild(Actions.OpenSsoBrowser.name))?.let {
            hub?.finishSpan(it, configName, SpanStatus.OK, null)
        }
    }

    fun openOidcBrowser() {
        span?.setTag("loginType", "oidc")
        addAction(Actions.OpenOidcBrowser, null, null)
    }

    fun loginWithPass(login: String, pass: String) {
        setLogin(login)
        span?.setTag("loginType", "password")
        // Only the erased forms of the login and password are stored on the span.
        addAction(Actions.UsePassword, description = login.eraseLogin(), data = mapOf("pass" to pass.erasePrivate()))
    }

    fun loginWithCode(login: String) {
        setLogin(login)
        span?.setTag("loginType", "pincode")
        addAction(Actions.UseCode, description = login.eraseLogin(), data = null)
    }

    fun enterPin(login: String, pin: String) {
        setLogin(login)
        addAction(Actions.EnterPin, description = login.eraseLogin(), data = mapOf("pin" to pin.erasePrivate()))
    }

    fun enter2FA(hint: String?, pin: String) {
        addAction(Actions.SecondFactor, description = hint, data = mapOf("pin" to pin.erasePrivate()))
    }

    fun sipSelected(sip: String, pass: String) {
        addAction(Actions.SipSelected, sip.eraseLogin(), data = mapOf("pass" to pass.erasePrivate()))
    }

    fun addNetworkStateChange(connected: Boolean, statusText: String) {
        addAction(
            Actions.NetworkStateChange,
            sentryNameForConnectionState(connected),
            mapOf("connected" to connected, "statusText" to statusText)
        )
    }
    private fun setLogin(login: String) {
        span?.setTag("login", login.eraseLogin())
    }

    fun finishWithError(
        error: Throwable,
        errorCode: Int?,
        errorText: String,
        internetConnected: Boolean,
    ) {
        // The error name gets the code appended, e.g. SsoError with errorCode 5 gives
        // "SsoError[5]", and a null code gives just "SsoError".
        setTransactionError(
            error.javaClass.simpleName + (errorCode?.let { "[$errorCode]" } ?: ""), errorText
        )
        // Branches are tried in order, so no connection makes every error UNKNOWN, and SsoError is
        // tested before the broader AuthApiException branch. Online, an SsoError with apiCode 1138
        // gives UNKNOWN, and any other apiCode gives INTERNAL_ERROR. Errors not listed also give
        // INTERNAL_ERROR.
        val status = when {
            !internetConnected -> SpanStatus.UNKNOWN
            error is AuthApiException.SsoError -> when (error.apiCode) {
                1138 -> SpanStatus.UNKNOWN
                else -> SpanStatus.INTERNAL_ERROR
            }
            error is AuthApiException -> SpanStatus.UNKNOWN
            error is ApiException.RequestLimit||error is NetworkException.TooManyRequests -> SpanStatus.UNKNOWN
            error is MangoApiException.BadUsernameOrPassword||
                    error is MangoApiException.DuplicateUserAccount ||
                    error is MangoApiException.MalformedPassword ||
                    error is MangoApiException.StuffMemberRequired ||
                    error is MangoApiException.PassOutOfDate ||
                    error is MangoApiException.PassCantReset ||
                    error is MangoApiException.AccessFailure -> SpanStatus.UNKNOWN
            else -> SpanStatus.INTERNAL_ERROR
        }
        span?.setTag("loginStatus", status.name)
        finish(status, error)
    }

    /**
     * The transaction is not finished here; it stays open until sipDone closes it. A
     * SentrySipRegister action is started to track the SIP registration.
     */
    fun loginDone(productId: String, abonentId: Long) {
        addAction(Actions.LoginDone, "OK", mapOf("productId" to productId, "abonentId" to abonentId))
        span?.setTag("loginStatus", "OK")
        allowLoginRequest  = false
        SentrySipRegister.new()
    }

    fun sipDone(sip: ITransaction?, status: SpanStatus) {
        // Without a span there is nothing to record. A null sip transaction instead ends the login
        // as INTERNAL_ERROR.
        span ?: return
        sip ?: run {
            setTransactionError("InvalidSipRegisterState", "not found")
            finish(SpanStatus.INTERNAL_ERROR)
            return
        }
        (span?.startChild(Actions.SipRegister.name, sip.operation))?.let { newSpan ->
            try {
                newSpan.description = status.name
                newSpan.setTags(sip.spanContext.tags)
                span?.spanContext?.tags?.putAll(sip.spanContext.tags)
                sip.spans.forEach { subMethod ->
                    val jobSpan = newSpan.startChild(
                        subMethod.operation, subMethod.description, subMethod.startDate, Instrumenter.SENTRY
                    )
                    subMethod.spanContext.tags.forEach { (key, value) -> jobSpan.setTag(key, value) }
                    subMethod.data.forEach { (key, value) -> jobSpan.setData(key, value)}
                    jobSpan.finish(subMethod.status)
                }
                hub?.finishSpan(newSpan, configName, status, null)
            } catch (e: Throwable) {
                hub?.finishSpan(newSpan, configName, SpanStatus.INTERNAL_ERROR, e)
            }
        }
        // Both transactions close with the same status, the login one first.
        finish(status)
        sip.finish(status)
    }

    companion object {
        /**
         * Returns the stored login action only while its span is an unfinished ITransaction,
         * otherwise null.
         */
        fun active(): SentryLogin? =
            (SentryHub.getAction(SentryAction.defaultId(SentryLogin::class)) as SentryLogin?)
                ?.takeIf { (it.span as? ITransaction)?.isFinished == false }

        fun newIfNotCurrent(screen: LoginScreen) {
            (active()?: SentryLogin().apply {
                start()
                span?.setTag("version", "2")
            }).run {
                // Only the very last child is checked, finished or not. Showing LoginByCode twice
                // in a row therefore adds one Show, but another action in between leads to a
                // second Show.
                val lastAction = (span as? ITransaction)?.spans?.lastOrNull()?.takeIf {
                    it.operation == Actions.Show.name && it.description == screen.name
                }
                if(lastAction == null)
                    addAction(Actions.Show, description = screen.name, data = null)
            }
        }
    }
}
