/*
 * Unrecoverable Mango API errors for VCS; the private constructor keeps subclasses nested here.
 */
package ellevio.errors

abstract class VcsApiException private constructor(apiCode: Int, message: String?): MangoApiException(apiCode, message), UnrecoverableException {

    class UnableProceedCommand(apiCode: Int, message: String?) : VcsApiException(apiCode, message)
}
