/*
 * Stand-in (stubs/): a small working replacement for the app's back-end servers, which can't be
 * had. One HTTP server on this machine (loopback only, JDK's com.sun.net.httpserver) answers every
 * server base that `ellevio.BaseUriConfig` names, each under its own path prefix:
 *   MANGO_AUTH_BASE /auth (sign-in: a plain stand-in that accepts the accounts it holds),
 *   URI_API_BASE /api (messenger: session, events, history, actions), URI_FILES_BASE /files,
 *   MANGO_AB_BASE /ab (address book), MANGO_CALLBACK_BASE /vpbx/v1, VK_SUVKS_BASE /vks, MANGO_LK /lk,
 *   and the video conference service (serverApi.MANGO_SUVCS_BASE) /vcs.
 * State is kept in memory (BackendState): what one call stores, the next one reads, and a message
 * sent by one account is an event that another account's /pollEvents receives.
 * Tests start it in-process; the README's start command starts and seeds it (seedDemo) first.
 */
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsServer
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import stubserver.BackendState.Companion.str

class BackendServer(port: Int = 0, val state: BackendState = BackendState()) {

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** How long a /pollEvents without `nowait` waits for an event (the app's own timeout is 35 s). */
    var pollWaitMs = 25_000L

    /** A request with its parameters (query, JSON body or form) and its caller's tokens. */
    class Call(val exchange: HttpExchange, val path: String, val params: Map<String, JsonElement>, val body: ByteArray,
               /** The files of a multipart body, by field name. */
               val parts: Map<String, ByteArray> = emptyMap()) {
        fun str(name: String): String? = params[name].str()
        fun long(name: String): Long? = str(name)?.toLongOrNull()
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

        /** Every token the caller may carry: parameters, X-AUTH-TOKEN, Authorization, cookies. */
        val tokens: List<String> by lazy {
            val list = mutableListOf<String>()
            for (p in listOf("auth_token", "token", "hash", "api_key", "access_token")) str(p)?.let { list += it }
            header("X-AUTH-TOKEN")?.let { list += it }
            header("Authorization")?.let { auth ->
                val value = auth.substringAfter(' ', auth).trim()
                list += value
                if (auth.startsWith("Basic", true)) runCatching {
                    val pair = String(Base64.getDecoder().decode(value))
                    list += pair.substringAfter(':')
                    list += pair
                }
            }
            exchange.requestHeaders["Cookie"]?.flatMap { it.split(';') }?.forEach { list += it.substringAfter('=').trim() }
            list
        }

        /** The login and password of a Basic Authorization header. */
        val basic: Pair<String, String>? by lazy {
            header("Authorization")?.takeIf { it.startsWith("Basic", true) }?.let {
                runCatching { String(Base64.getDecoder().decode(it.substringAfter(' ').trim())) }.getOrNull()
            }?.let { it.substringBefore(':') to it.substringAfter(':') }
        }
    }

    class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8",
                val headers: Map<String, String> = emptyMap())

    val port: Int get() = server.address.port
    val root: String get() = "http://127.0.0.1:$port"
    val authBase get() = https?.let { "https://127.0.0.1:${it.address.port}/auth" } ?: "$root/auth"
    val apiBase get() = "$root/api"
    val filesBase get() = "$root/files"
    val abBase get() = "$root/ab"
    val callbackBase get() = "$root/vpbx/v1"
    val vksBase get() = "$root/vks"
    val lkBase get() = "$root/lk"
    val vcsBase get() = "$root/vcs"
    val placesBase get() = "$root/places"

    private val auth = AuthService(state)
    private val api = MessengerService(this)
    val other = OtherServices(this)
    private val places = PlacesService()

    init {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        context("/auth") { auth.handle(it) }
        context("/api") { api.handle(it) }
        context("/files") { other.files(it) }
        context("/ab") { other.addressBook(it) }
        context("/vpbx/v1") { other.callback(it) }
        context("/vks") { api.handle(it) }
        context("/vcs") { other.vcs(it) }
        context("/places") { places.handle(it) }
        context("/lk") { Reply(200, "<html><body>Personal account</body></html>".toByteArray(), "text/html") }
        context("/sentry") { sentry(it) }
    }

    /** The app's monitoring (Sentry, at the DSN that /config/get/sentry gives): each envelope item sent, as its type and JSON. */
    val sentryItems = java.util.concurrent.CopyOnWriteArrayList<Pair<String, JsonObject>>()

    /** Sentry's envelope endpoint: a header line, then for each item its header line (with its type) and its payload line. */
    private fun sentry(c: Call): Reply {
        if (!c.path.endsWith("/envelope/")) return Reply(404, ByteArray(0))
        val body = if (c.header("Content-Encoding") == "gzip") java.util.zip.GZIPInputStream(c.body.inputStream()).readBytes() else c.body
        val lines = String(body).lines().drop(1).filter { it.isNotBlank() }
        lines.chunked(2).filter { it.size == 2 }.forEach { (head, payload) ->
            val type = Json.parseToJsonElement(head).jsonObject["type"].str() ?: return@forEach
            runCatching { Json.parseToJsonElement(payload).jsonObject }.getOrNull()?.let { sentryItems += type to it }
        }
        return Reply(200, """{"id":null}""".toByteArray())
    }

    fun start(): BackendServer = apply { server.start() }

    fun stop() { server.stop(0); https?.stop(0) }

    fun seed(): BackendServer = apply { state.seedDemo(); places.seed() }

    /**
     * The server addresses as the app's `ServerApiPreferences` names them (its public property
     * names), pointing every base at this server.
     */
    fun environment(): Map<String, String> = linkedMapOf(
        "NAME" to "CUSTOM",
        "MANGO_AUTH_BASE" to authBase,
        "URI_API_BASE" to apiBase,
        "URI_FILES_BASE" to filesBase,
        "MANGO_AB_BASE" to abBase,
        "MANGO_CALLBACK_BASE" to callbackBase,
        "VK_SUVKS_BASE" to vksBase,
        "MANGO_LK" to lkBase,
        "MANGO_SUVCS_BASE" to vcsBase,
        "MANGO_VCS_LINK_PREFIX" to "$vcsBase/c/",
        "SIP_PROXY" to "127.0.0.1",
        "SIP_PROXY_IP" to "127.0.0.1",
        "GOOGLE_PLACES_API" to placesBase,
    )

    /**
     * Points the app at this server through its own setting, `ServerApiPreferences`: the values
     * go into the preferences file it reads (under its property names), and, when the app's
     * configuration is already loaded, through its setters (`ellevio.serverApi`), so nothing
     * calls the addresses that the code names.
     */
    fun pointApp(context: android.content.Context) {
        val stored = mapOf("NAME" to "name", "MANGO_AUTH_BASE" to "mangoAuthBaseValue", "URI_API_BASE" to "apiBaseValue",
            "URI_FILES_BASE" to "fileBaseValue", "MANGO_AB_BASE" to "mangoABValue", "MANGO_CALLBACK_BASE" to "mangoCallbackValue",
            "VK_SUVKS_BASE" to "vkSuvksValue", "MANGO_LK" to "mangoLkValue", "SIP_PROXY" to "sipProxyValue", "SIP_PROXY_IP" to "sipProxyIpValue",
            "GOOGLE_PLACES_API" to "googlePlacesApiValue")
        val env = environment()
        context.getSharedPreferences("com.mangotele.mtalker_preferences", android.content.Context.MODE_PRIVATE).edit().apply {
            env.forEach { (k, v) -> stored[k]?.let { putString(it, v) } }
        }.commit()
        val prefs = runCatching { Class.forName("ellevio.KonfigurationKt").getMethod("getServerApi").invoke(null) }.getOrNull() ?: return
        env.forEach { (k, v) -> runCatching { prefs.javaClass.getMethod("set$k", String::class.java).invoke(prefs, v) } }
    }

    private var https: HttpsServer? = null

    /**
     * Serves the sign-in service (MANGO_AUTH_BASE) over https as well, which the OIDC sign-in
     * needs: with a key and a self-signed certificate for 127.0.0.1 that the JDK's keytool makes.
     * [trustStore] then holds that certificate, for the host that is to trust it.
     */
    fun startHttps(): BackendServer = apply {
        val dir = java.nio.file.Files.createTempDirectory("backend-tls").toFile().apply { deleteOnExit() }
        val keys = java.io.File(dir, "keys.p12")
        val keytool = java.io.File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", keys.path, "-storepass", TLS_PASSWORD).redirectErrorStream(true).start()
        check(made.waitFor() == 0) { String(made.inputStream.readBytes()) }
        val ks = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, TLS_PASSWORD.toCharArray()) } }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("backend", ks.getCertificate("backend"))
            trustStore.outputStream().use { store(it, TLS_PASSWORD.toCharArray()) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, TLS_PASSWORD.toCharArray()) }
        https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
            executor = server.executor
            context("/auth", this) { auth.handle(it) }
            start()
        }
    }

    /** The certificate of [startHttps], as a PKCS12 trust store whose password is [TLS_PASSWORD]. */
    val trustStore: java.io.File by lazy { java.io.File.createTempFile("backend-trust", ".p12").apply { deleteOnExit() } }

    private fun context(prefix: String, on: HttpServer = server, handler: (Call) -> Reply) {
        on.createContext(prefix) { ex ->
            val reply = try {
                handler(read(ex, ex.requestURI.rawPath.removePrefix(prefix).ifEmpty { "/" }))
            } catch (e: Throwable) {
                System.err.println("backend stand-in: ${ex.requestURI}: $e")
                Reply(500, e.toString().toByteArray(), "text/plain")
            }
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.add("Content-Type", reply.type)
            if (ex.requestMethod == "HEAD") {
                ex.sendResponseHeaders(reply.status, -1)
            } else {
                ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
                ex.responseBody.use { it.write(reply.body) }
            }
            ex.close()
        }
    }

    private fun read(ex: HttpExchange, path: String): Call {
        val body = ex.requestBody.readBytes()
        val params = linkedMapOf<String, JsonElement>()
        val parts = linkedMapOf<String, ByteArray>()
        ex.requestURI.rawQuery?.let { parseForm(it, params) }
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        if (body.isNotEmpty()) when {
            type.contains("json") -> runCatching { Json.parseToJsonElement(String(body)) }.getOrNull()
                ?.let { if (it is JsonObject) params.putAll(it) }
            type.contains("x-www-form-urlencoded") -> parseForm(String(body), params)
            type.contains("multipart/form-data") -> parseMultipart(type, body, params, parts)
        }
        return Call(ex, path, params, body, parts)
    }

    private fun parseForm(text: String, into: MutableMap<String, JsonElement>) {
        for (pair in text.split('&')) {
            if (pair.isEmpty()) continue
            val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8").removeSuffix("[]")
            val value = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
            // Arrays come as their JSON text ("ids[]" to "[1,2]").
            into[key] = valueOf(value)
        }
    }

    /** A form value; nested values come as their JSON text. */
    private fun valueOf(value: String): JsonElement = if (value.startsWith("[") || value.startsWith("{"))
        runCatching { Json.parseToJsonElement(value) }.getOrDefault(JsonPrimitive(value)) else JsonPrimitive(value)

    private fun parseMultipart(type: String, body: ByteArray, into: MutableMap<String, JsonElement>, files: MutableMap<String, ByteArray>) {
        val boundary = "--" + type.substringAfter("boundary=").trim('"')
        val text = String(body, Charsets.ISO_8859_1)
        for (part in text.split(boundary)) {
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            Regex("filename=\"([^\"]*)\"").find(head)?.let { into["$name:filename"] = JsonPrimitive(it.groupValues[1]) }
            if (head.contains("filename=")) files[name] = content.toByteArray(Charsets.ISO_8859_1)
            else into[name] = valueOf(String(content.toByteArray(Charsets.ISO_8859_1)))
        }
    }

    companion object {
        const val TLS_PASSWORD = "stand-in"

        fun reply(status: Int, body: JsonElement, headers: Map<String, String> = emptyMap()) =
            Reply(status, body.toString().toByteArray(), headers = headers)

        /** The messenger API's envelope: `{statusCode, status, data}`. */
        fun ok(data: JsonElement = JsonObject(emptyMap())) = reply(200, buildJsonObject {
            put("statusCode", 200); put("status", "OK"); put("data", data)
        })

        fun fail(http: Int, code: Int, status: String) = reply(http, buildJsonObject {
            put("statusCode", code); put("status", status)
        })

        /** The Mango services' answer: `result` 1000 is success. */
        fun mango(http: Int = 200, result: Int = 1000, fill: (MutableMap<String, JsonElement>) -> Unit = {}) =
            reply(http, JsonObject(linkedMapOf<String, JsonElement>("result" to JsonPrimitive(result)).also(fill)))

        fun arr(items: Iterable<JsonElement>) = JsonArray(items.toList())

        /** Runs the stand-in alone: `BackendServer.main(port)` prints its addresses. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = BackendServer(args.firstOrNull()?.toIntOrNull() ?: 8088).seed().start()
            s.environment().forEach { (k, v) -> println("$k=$v") }
        }
    }
}

/** MANGO_AUTH_BASE: the sign-in service, a plain stand-in that accepts the accounts it holds. */
class AuthService(private val state: BackendState) {

    fun handle(c: BackendServer.Call): BackendServer.Reply = state.locked {
        when (c.path) {
            "/auth/vpbx" -> {
                val a = state.accountByUser(c.str("username"))
                if (a == null || a.password != c.str("password")) BackendServer.mango(401, 1102)
                else if (a.login in state.expiredPasswords) BackendServer.mango(403, 1140)
                else if (a.login in state.secondFactorLogins) secondFactor(a)
                else tokens(a, c)
            }
            "/auth/code/vpbx/step1" -> {
                val user = c.str("user")
                if (state.accountByUser(user) == null) BackendServer.mango(404, 1108)
                else {
                    val code = (1000..9999).random().toString()
                    state.sentCodes[user!!] = code
                    println("backend stand-in: pincode for $user is $code")
                    BackendServer.mango { it["delay"] = JsonPrimitive(60) }
                }
            }
            "/auth/code/vpbx/step2" -> {
                val user = c.str("user")
                val a = state.accountByUser(user)
                if (a == null || state.sentCodes[user] == null || state.sentCodes[user] != c.str("code")) BackendServer.mango(401, 1102)
                else { state.sentCodes.remove(user); tokens(a, c) }
            }
            "/auth/vpbx-two-factor-code" -> {
                val pending = state.secondFactors[c.str("token")]
                when {
                    pending == null -> BackendServer.mango(401, 1114)
                    pending.second != c.str("code") -> BackendServer.mango(401, 1102)
                    else -> { state.secondFactors.remove(c.str("token")); tokens(pending.first, c) }
                }
            }
            "/credentials/user" -> {
                val a = state.authTokens[c.str("auth_token")]
                val password = c.str("password")
                when {
                    a == null -> BackendServer.mango(401, 1114)
                    password.isNullOrEmpty() -> BackendServer.mango(400, 1101)
                    else -> { a.password = password; BackendServer.mango() }
                }
            }
            "/check" -> {
                val a = state.authTokens[c.str("auth_token")]
                if (a == null) BackendServer.mango(401, 1114) else BackendServer.mango {
                    it["account_id"] = JsonPrimitive(a.abonentId)
                    it["product_id"] = JsonPrimitive(a.productId)
                    it["abonent_id"] = JsonPrimitive(a.abonentId)
                    a.deviceId?.let { d -> it["device_id"] = JsonPrimitive(d) }
                    it["expiration"] = JsonPrimitive(System.currentTimeMillis() / 1000 + 86_400)
                }
            }
            "/credentials/sip" -> {
                val a = c.tokens.firstNotNullOfOrNull { state.authTokens[it] }
                if (a == null) BackendServer.mango(401, 1114)
                else BackendServer.mango { it["data"] = BackendServer.arr(a.sips.map(::JsonPrimitive)) }
            }
            "/refresh" -> {
                val a = state.refreshTokens.remove(c.str("refresh_token"))
                if (a == null) BackendServer.mango(401, 1114) else {
                    state.authTokens.remove(c.str("auth_token"))
                    tokens(a, c)
                }
            }
            "/logoff" -> {
                val a = state.authTokens.remove(c.str("auth_token"))
                state.refreshTokens.values.removeAll { it === a }
                BackendServer.mango()
            }
            "/auth/ticket/step1" -> {
                val a = state.accountByToken(c.str("auth_token"))
                if (a == null) BackendServer.mango(401, 1114)
                else BackendServer.mango { it["ticket"] = JsonPrimitive(state.newToken().also { t -> state.authTokens[t] = a }) }
            }
            "/sso/get-providers", "/sso/saml/get-auth-request", "/sso/saml/sign-in", "/sso/saml/auth-response", "/sso/saml/get-tokens" -> sso(c)
            "/sso/oidc/.well-known/openid-configuration", "/sso/oidc/authorize", "/sso/oidc/token" -> oidc(c)
            else -> BackendServer.mango(404, 1102)
        }
    }

    /** Asks for a second factor: a code "sent" to the account's phone, checked with its token. */
    private fun secondFactor(a: BackendState.Account): BackendServer.Reply {
        val token = state.newToken()
        val code = (100000..999999).random().toString()
        state.secondFactors[token] = a to code
        println("backend stand-in: second factor for ${a.login} is $code")
        return BackendServer.mango(401, 1120) {
            it["token"] = JsonPrimitive(token); it["code_length"] = JsonPrimitive(6)
            it["timegate"] = JsonPrimitive(300); it["sms"] = JsonPrimitive(a.phone)
        }
    }

    /**
     * OIDC with PKCE (S256): the discovery document, the authorization page (a browser signs in with
     * an account's login and password and is redirected with a one-time code), and the token
     * endpoint that exchanges the code and its verifier for the sign-in tokens.
     */
    private fun oidc(c: BackendServer.Call): BackendServer.Reply {
        val base = (if (c.exchange is HttpsExchange) "https://" else "http://") + c.header("Host") + "/auth/sso/oidc"
        return when (c.path) {
            "/sso/oidc/.well-known/openid-configuration" -> BackendServer.reply(200, buildJsonObject {
                put("authorization_endpoint", "$base/authorize"); put("token_endpoint", "$base/token")
                put("code_challenge_methods_supported", BackendServer.arr(listOf(JsonPrimitive("S256"))))
                put("response_types_supported", BackendServer.arr(listOf(JsonPrimitive("code"))))
                put("scopes_supported", BackendServer.arr(listOf(JsonPrimitive("openid"))))
            })
            "/sso/oidc/authorize" -> {
                val a = state.accountByUser(c.str("username"))?.takeIf { it.password == c.str("password") }
                val challenge = c.str("code_challenge")
                if (c.str("response_type") != "code" || c.str("code_challenge_method") != "S256" || challenge.isNullOrEmpty())
                    BackendServer.mango(400, 1101)
                else if (a == null) BackendServer.Reply(200, ("<html><body><form method=\"post\">" +
                    "<input name=\"username\"><input name=\"password\" type=\"password\"><button>Sign in</button></form></body></html>").toByteArray(), "text/html")
                else {
                    val code = state.newToken()
                    state.oidcCodes[code] = Triple(a, challenge, c.str("redirect_uri"))
                    val to = c.str("redirect_uri") + "?code=$code&state=" + java.net.URLEncoder.encode(c.str("state").orEmpty(), "UTF-8")
                    BackendServer.Reply(302, ByteArray(0), "text/plain", mapOf("Location" to to))
                }
            }
            else -> {
                val issued = state.oidcCodes.remove(c.str("code"))
                val verifier = c.str("code_verifier").orEmpty().toByteArray()
                val challenge = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier))
                // As OAuth 2.0 asks (RFC 6749, 4.1.3), the exchange names the redirect address the code was issued for.
                if (c.str("grant_type") != "authorization_code" || issued == null || issued.second != challenge || issued.third != c.str("redirect_uri")) BackendServer.mango(400, 1127)
                else tokens(issued.first, c)
            }
        }
    }

    /**
     * SAML single sign-on: each product the stand-in holds (its id standing for the product UUID of
     * the `mtalker://sso/<product>` link) has one identity provider. A session started for it gives
     * the browser a sign-in page; an account of that product signing in there marks the session
     * signed in, and the app's token polling answers "in progress" (1128) until then, the tokens
     * once after (an unknown or used session is 1127).
     */
    private fun sso(c: BackendServer.Call): BackendServer.Reply {
        val base = "http://" + c.header("Host") + "/auth/sso/saml"
        val product = c.str("product_uuid")?.takeIf { p -> state.accounts.any { it.productId == p } }
        return when (c.path) {
            "/sso/get-providers" -> BackendServer.mango {
                it["providers"] = BackendServer.arr(listOfNotNull(product).map { p -> buildJsonObject {
                    put("provider_id", "idp-$p"); put("provider_name", "Stand-in IdP"); put("active", true); put("protocol", "saml")
                } })
            }
            "/sso/saml/get-auth-request" ->
                if (product == null || c.str("provider_id") != "idp-$product") BackendServer.mango(400, 1138)
                else {
                    val uid = state.newToken()
                    state.ssoSessions[uid] = BackendState.SsoSession(product)
                    BackendServer.mango { it["url"] = JsonPrimitive("$base/sign-in?session=$uid"); it["sso_session_uid"] = JsonPrimitive(uid) }
                }
            "/sso/saml/sign-in" -> {
                val session = state.ssoSessions[c.str("session")]
                val a = state.accountByUser(c.str("username"))?.takeIf { it.password == c.str("password") && it.productId == session?.product }
                if (session == null) BackendServer.mango(400, 1127)
                else if (a == null) BackendServer.Reply(200, ("<html><body><form method=\"post\">" +
                    "<input name=\"username\"><input name=\"password\" type=\"password\"><button>Sign in</button></form></body></html>").toByteArray(), "text/html")
                else {
                    session.account = a
                    BackendServer.Reply(302, ByteArray(0), "text/plain", mapOf("Location" to "$base/auth-response"))
                }
            }
            "/sso/saml/auth-response" -> BackendServer.Reply(200, "<html><body>Signed in</body></html>".toByteArray(), "text/html")
            else -> {
                val session = state.ssoSessions[c.str("sso_session_uid")]
                val a = session?.account
                if (session == null) BackendServer.mango(400, 1127)
                else if (a == null) BackendServer.mango(400, 1128)
                else { state.ssoSessions.remove(c.str("sso_session_uid")); tokens(a, c) }
            }
        }
    }

    private fun tokens(a: BackendState.Account, c: BackendServer.Call): BackendServer.Reply {
        c.str("device_id")?.let { a.deviceId = it }
        val (auth, refresh) = state.issueTokens(a)
        return BackendServer.mango {
            it["auth_token"] = JsonPrimitive(auth)
            it["refresh_token"] = JsonPrimitive(refresh)
            it["product_id"] = JsonPrimitive(a.productId)
        }
    }
}
