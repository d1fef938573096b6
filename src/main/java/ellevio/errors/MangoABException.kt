/*
 * Error type built by MangoABExceptionProvider: a MangoApiException marked UnrecoverableException.
 */
package ellevio.errors

class MangoABException : MangoApiException, UnrecoverableException {
    constructor(apiCode: Int, message: String?) : super(apiCode, message)
}
