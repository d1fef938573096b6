/*
 * Maps address book API result codes to exceptions on top of the shared Mango mapping. toApiError
 * handles the source-state codes, the validation codes and the 3100–3599 service range itself, and
 * passes every other code to MangoApiErrors.toApiError.
 */
package ellevio.mango.AddressBook

import android.content.res.Resources
import ellevio.mango.MangoApiErrors

object ABErrors : MangoApiErrors() {

    /**
     * toText shows the fixed or server text given here. It falls back to the parent's login-error
     * strings only when responseText is null.
     */
    class MangoABError(result : Int, responseText : String? = null) : MangoApiErrors.MangoError(result, responseText) {
        override fun toText(resources : Resources) : String {
            return responseText ?: super.toText(resources)
        }
    }

    // Source state errors.
    const val AB_SYNCING = 1200
    const val AB_DELETING = 1201

    // Source and service errors.
    const val AB_SOURCE_ERROR = 3100
    const val AB_INDEX_ERROR = 3200
    const val AB_CORE_ERROR = 3300
    const val AB_SEARCH_ERROR = 3500
    const val AB_QUERY_LIMIT_ERROR = 3503
    const val AB_EXPORT_ERROR = 3400

    // Validation errors.
    const val AB_VALIDATION_ERROR = 4000
    const val AB_VALIDATION_PARAM_REQUIRED = 4001
    const val AB_VALIDATION_TOO_LONG = 4002
    const val AB_VALIDATION_TOO_SHORT = 4003
    const val AB_VALIDATION_MUST_BE_EMAIL = 4004
    const val AB_VALIDATION_MUST_BE_NUM = 4005
    const val AB_VALIDATION_NON_UNIQUE = 4006
    const val AB_VALIDATION_WRONG_FORMAT = 4007

    override fun toApiError(apiResult: Int, httpStatus: Int, responseText: String?): Throwable
    {
        // Listed codes are matched first. Any other code from 3100 to 3599, such as 3503, keeps
        // the server text, with null turned into an empty string, so toText returns that rather
        // than a login string. A code outside the range, e.g. 3600 or 1105, goes to the shared
        // mapping.
        return when(apiResult) {
            AB_SYNCING,
            AB_DELETING -> MangoABError(apiResult, "invalid source state")
            AB_VALIDATION_ERROR,
            AB_VALIDATION_PARAM_REQUIRED,
            AB_VALIDATION_TOO_LONG,
            AB_VALIDATION_TOO_SHORT,
            AB_VALIDATION_MUST_BE_EMAIL,
            AB_VALIDATION_MUST_BE_NUM,
            AB_VALIDATION_NON_UNIQUE,
            AB_VALIDATION_WRONG_FORMAT -> MangoABError(apiResult, "validation error")
            else -> if (apiResult in AB_SOURCE_ERROR until 3600)
                        MangoABError(apiResult, responseText ?: "")
                        else
                super.toApiError(apiResult, httpStatus, responseText)
        }
    }

}
