/*
 * Unrecoverable Mango API errors for web calls. Every subclass is nested here because the
 * constructor is private, and only GroupcallNumbersLimit gets its own UI text; the rest defer to
 * the superclass uiString.
 */
package ellevio.errors

import android.content.Context
import com.pelmebex.talker.R

abstract class WebCallApiException private constructor(apiCode: Int, message: String?) : MangoApiException(apiCode, message),
    UnrecoverableException {

    /**
     * Produced for any apiStatusCode in 2000..2999.
     */
    class BillingError(apiCode: Int, message: String?) : WebCallApiException(apiCode, message)
    class ParamValidationError(apiCode: Int, message: String?) : WebCallApiException(apiCode, message)
    /**
     * Covers codes 3300..3399.
     */
    class NotFound(apiCode: Int, message: String?) : WebCallApiException(apiCode, message)
    class InvalidApiKey(apiCode: Int, message: String?) : WebCallApiException(apiCode, message)
    class GroupcallNumbersLimit(apiCode: Int, message: String?) : WebCallApiException(apiCode, message)

    override fun uiString(context: Context, vararg args: Any?): CharSequence {
        return when (this) {
            is GroupcallNumbersLimit -> context.getString(R.string.groupcall_error_to_many_numbers)
            else -> super.uiString(context, *args)
        }
    }
}
