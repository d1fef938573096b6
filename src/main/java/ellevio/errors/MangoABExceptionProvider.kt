/*
 * Extends MangoExceptionProvider for a set of API status codes. The state and validation codes
 * become MangoABException, the query-limit code becomes RequestLimit with a retry delay, and every
 * other code goes to the parent mapping. check adds nothing beyond the parent.
 */
package ellevio.errors

object MangoABExceptionProvider : MangoExceptionProvider() {

    private const val AB_SYNCING = 1200
    private const val AB_DELETING = 1201

    private const val AB_CORE_ERROR = 3300
    private const val AB_INDEX_ERROR = 3200
    private const val AB_EXPORT_ERROR = 3400
    private const val AB_SOURCE_ERROR = 3100
    private const val AB_SEARCH_ERROR = 3500
    private const val AB_QUERY_LIMIT_ERROR = 3503

    private const val AB_VALIDATION_ERROR = 4000
    /**
     * Non-private, unlike its neighbours, so code outside this object can compare against it.
     */
    const val AB_VALIDATION_PARAM_REQUIRED = 4001
    private const val AB_VALIDATION_TOO_LONG = 4002
    private const val AB_VALIDATION_TOO_SHORT = 4003
    private const val AB_VALIDATION_MUST_BE_EMAIL = 4004
    private const val AB_VALIDATION_MUST_BE_NUM = 4005
    private const val AB_VALIDATION_NON_UNIQUE = 4006
    const val AB_VALIDATION_WRONG_FORMAT = 4007

    override fun check(httpStatus: Int, responseBody: String, apiStatusCode: Int?, apiStatus: String?) {
        super.check(httpStatus, responseBody, apiStatusCode, apiStatus)
    }

    override fun fromApi(httpStatus: Int, responseBody: String, apiStatusCode: Int, apiStatus: String?): AppException? {
        return when (apiStatusCode) {
            AB_SYNCING -> MangoABException(apiStatusCode, apiStatus ?: "invalid source state")
            AB_DELETING -> MangoABException(apiStatusCode, apiStatus ?: "invalid source state")
            // The delay comes from getDelayMS on the body; when that yields null the wait is 5000
            // ms, so RequestLimit always gets a value.
            AB_QUERY_LIMIT_ERROR -> ApiException.RequestLimit(getDelayMS(httpStatus, responseBody) ?: 5_000L, apiStatusCode, apiStatus)
            // Any code from 4000 through 4007 gives MangoABException, and when apiStatus is null
            // the message is "validation error".
            AB_VALIDATION_ERROR,
            AB_VALIDATION_PARAM_REQUIRED,
            AB_VALIDATION_TOO_LONG,
            AB_VALIDATION_TOO_SHORT,
            AB_VALIDATION_MUST_BE_EMAIL,
            AB_VALIDATION_MUST_BE_NUM,
            AB_VALIDATION_NON_UNIQUE,
            AB_VALIDATION_WRONG_FORMAT,
            -> MangoABException(apiStatusCode, apiStatus ?: "validation error")

            else -> super.fromApi(httpStatus, responseBody, apiStatusCode, apiStatus)
        }
    }
}
