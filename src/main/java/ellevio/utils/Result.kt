/*
 * Carries either a value or a Throwable along with a success flag, and each getter returns its
 * field only when isSuccess matches, giving null otherwise.
 */
package ellevio.utils

class Result<T>(val value: T?, val failure: Throwable?, val isSuccess: Boolean) {
    companion object {
        fun <T> success(value: T) = Result(value, null, true)
        fun <T> failure(failure: Throwable) = Result<T>(null, failure, false)
    }

    fun valueIfSuccess(): T? {
        return if (isSuccess)
            this.value
        else
            null
    }

    fun failureOrNull(): Throwable? {
        return if (!isSuccess)
            this.failure
        else
            null
    }
}
