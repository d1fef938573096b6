/*
 * Models an API error that requires captcha verification. Each constructor fixes the code to 403,
 * passes the error details to ApiInvocationException and stores the verification URL.
 */
package ru.ok.android.api.core

class ApiCaptchaException : ApiInvocationException {
    /**
     * Nullable. Every constructor assigns it once from its argument, so callers must handle a
     * missing URL.
     */
    val verificationUrl: String?

    constructor(errorMessage: String?, verificationUrl: String?) : super(403, errorMessage) {
        this.verificationUrl = verificationUrl
    }

    constructor(
        errorMessage: String?,
        verificationUrl: String?,
        errorField: String?,
        errorData: String?
    ) : super(403, errorMessage, errorField, errorData) {
        this.verificationUrl = verificationUrl
    }

    constructor(
        errorMessage: String?,
        verificationUrl: String?,
        errorField: String?,
        errorData: String?,
        errorCustomKey: String?,
        errorCustomData: String?
    ) : super(403, errorMessage, errorField, errorData, errorCustomKey, errorCustomData) {
        this.verificationUrl = verificationUrl
    }
}
