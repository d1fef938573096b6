/*
 * Errors from an external service. Both variants are flagged UnrecoverableException, and each
 * renders its own localized text.
 */
package ellevio.errors

import android.content.Context
import com.pelmebex.talker.R

sealed class ExternalServiceException(apiCode: Int, message: String?) : ApiException(apiCode, message) {
    class TokenExpired(apiCode: Int, message: String?) : ExternalServiceException(apiCode, message), UnrecoverableException
    class Unknown(apiCode: Int, message: String?) : ExternalServiceException(apiCode, message), UnrecoverableException

    /**
     * The when needs no else because the class is sealed. Unknown formats apiCode and message into
     * its string, and extra args are ignored.
     */
    override fun uiString(context: Context, vararg args: Any?): CharSequence {
        return when (this) {
            is TokenExpired -> context.getString(R.string.login_error_1103)
            is Unknown -> context.getString(R.string.login_error_fmt, apiCode, message)
        }
    }
}
