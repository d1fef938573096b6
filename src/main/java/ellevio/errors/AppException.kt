/*
 * Sealed base for the app's errors. Each subclass supplies uiString, and toString renders that
 * text with the application instance, falling back to the plain exception text when uiString
 * returns null.
 */
package ellevio.errors

import android.content.Context

import com.pelmebex.talker.App
import com.pelmebex.talker.R

import ellevio.config.BuildType

sealed class AppException(message: String?) : Exception(message) {

    companion object {
        const val UNKNOWN_ERROR = -2
        const val BAD_USER_NAME = -3
        const val ILLEGAL_ARGUMENT = -4
        const val EMPTY_LOG = -1
    }

    class IllegalArgument(message: String) : AppException(message), UnrecoverableException, SystemException {

        override fun uiString(context: Context, vararg args: Any?): CharSequence {
            return if (BuildType.devFeatures.logs.showRealErrorText) {
                // AppException.toString() calls uiString(), so build the plain exception text here
                "${javaClass.name}: $message"
            } else {
                // Only the numeric ILLEGAL_ARGUMENT code reaches the user, embedded in the generic
                // service-unavailable message.
                context.getString(R.string.error_service_unavailable, ILLEGAL_ARGUMENT)
            }
        }
    }

    class OutOfMemory(message: String?) : AppException(message), UnrecoverableException, SystemException {
        /**
         * Null makes toString fall back to the default Exception text.
         */
        override fun uiString(context: Context, vararg args: Any?): CharSequence? = null
    }

    override fun toString(): String {
        return uiString(App.instance)?.toString() ?: super.toString()
    }

    /**
     * The extra args fill placeholders for subclasses that need them; toString passes none.
     */
    abstract fun uiString(context: Context, vararg args: Any?): CharSequence?
}
