/*
 * Extends the image loader's downloader so that requests to the file server carry the current
 * credentials and a product id header. createConnection lets the base class build the connection
 * first. Only for URLs under the files base does it copy the auth headers from authStorage onto it
 * and set X-Product-Id from myProductId, or "0" when that is empty. With the dev flag on, it also
 * replaces the HTTPS host name verifier and socket factory. Other URLs are returned exactly as the
 * base class built them.
 */
package ellevio.api

import android.annotation.SuppressLint
import android.content.Context
import com.nostra13.universalimageloader.core.download.BaseImageDownloader
import java.net.HttpURLConnection
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import ellevio.config.BuildType
import ellevio.messenger.AuthStorage
import ellevio.serverApi
import ellevio.utils.takeIfNotEmpty

/**
 * Both timeouts are in milliseconds: 5 s to connect and 20 s to read by default.
 */
class AvatarImageDownloader(val authStorage: AuthStorage, context: Context, connectTimeout: Int = 5 * 1000, readTimeout: Int = 20 * 1000): BaseImageDownloader(context, connectTimeout, readTimeout) {

    override fun createConnection(url: String, extra: Any?): HttpURLConnection {
        val conn = super.createConnection(url, extra)

        // This prefix test is the only gate, so avatars from any other host get no credentials or
        // product id.
        if (url.startsWith(serverApi.URI_FILES_BASE)) {
            // add file personification:
            val https = conn as? HttpsURLConnection
            // trust all certificates only when enabled in dev features
            if (BuildType.devFeatures.http.trustAllCertificates) {
                @SuppressLint("BadHostnameVerifier")
                https?.hostnameVerifier = HostnameVerifier { _, _ -> true }
                https?.sslSocketFactory = unsecuredSocketFactory()
            }

            val headers = mutableMapOf<String, String>()
            // The credentials write into a plain map, and each entry is then set as a request
            // property on the connection.
            authStorage.talkOrAnonymousCredentials.applyAuthHeaders(headers)
            headers.forEach { (key, value) ->
                conn.setRequestProperty(key, value)
            }
            conn.setRequestProperty("X-Product-Id", myProductId.takeIfNotEmpty() ?: "0")
        }
        return conn
    }

    private fun unsecuredSocketFactory(): SSLSocketFactory {
        val trustAllCerts = object : X509TrustManager {
            @SuppressLint("TrustAllX509TrustManager")
            override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String) {
            }

            @SuppressLint("TrustAllX509TrustManager")
            override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String) {
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> {
                return emptyArray()
            }
        }

        val sslContext = SSLContext.getInstance("SSL")
        sslContext.init(null, arrayOf<TrustManager>(trustAllCerts), SecureRandom())
        return sslContext.socketFactory
    }
}
