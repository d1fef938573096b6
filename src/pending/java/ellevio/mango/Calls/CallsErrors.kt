/*
 * Maps numeric result codes from the Mango calls API to typed errors and hands codes it does not
 * handle to the shared MangoApiErrors mapping.
 */
package ellevio.mango.Calls

import ellevio.mango.MangoApiErrors

object CallsErrors: MangoApiErrors() {
    // 2XXX billing errors
    class BillingError(result: Int, responseText: String? = null): MangoError(result, responseText)

    // 3100-3299 validation errors
    class ParamValidationError(result: Int, responseText: String? = null): MangoError(result, responseText)

    // 3105 invalid api key
    class InvalidApiKey(result: Int, responseText: String? = null): MangoError(result, responseText)

    // 33XX NotFound
    class NotFound(result: Int, responseText: String? = null): MangoError(result, responseText)

    // 4404 groupcall numbers limit
    class GroupcallNumbersLimit(result: Int, responseText: String? = null): MangoError(result, responseText)

    override fun toApiError(apiResult: Int, httpStatus: Int, responseText: String?): Throwable {
        /**
         * Branch order matters: 3105, 3107 and 3127 are tested before the 3100–3299 range, so 3105
         * becomes InvalidApiKey and 3107 becomes TokenExpired instead of ParamValidationError. For
         * example, 3150 gives ParamValidationError, 2500 gives BillingError and 3301 gives
         * NotFound. A null responseText is replaced with an empty string.
         */
        return when {
            apiResult == 3105 -> InvalidApiKey(apiResult, responseText ?: "")
            apiResult == 3107 || apiResult == 3127 -> TokenExpired(apiResult)
            apiResult in 2000 until 3000 -> {
                BillingError(apiResult, responseText ?: "")
            }
            apiResult in 3100 until 3300 -> {
                return ParamValidationError(apiResult, responseText ?: "")
            }
            apiResult in 3300 until 3400 -> {
                return NotFound(apiResult, responseText ?: "")
            }
            apiResult == 4404 -> {
                return GroupcallNumbersLimit(apiResult, responseText ?: "")
            }
            else -> super.toApiError(apiResult, httpStatus, responseText)
        }
    }
}
