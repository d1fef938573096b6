/*
 * An X509TrustManager whose checks accept any client or server chain without inspecting it and
 * that lists no accepted issuers.
 */
package ellevio.http

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class TrustAllCerts : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String) {}
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String) {}
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
