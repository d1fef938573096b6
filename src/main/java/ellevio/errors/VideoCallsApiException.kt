/*
 * Video-call API errors that render themselves as localized UI text. Most nested classes subclass
 * VideoCallsApiException and are marked UnrecoverableException. uiString picks a string resource
 * per subclass and defers everything else, including UnknownException, to the superclass.
 */
package ellevio.errors

import android.content.Context
import com.pelmebex.talker.R

abstract class VideoCallsApiException private constructor(apiCode: Int, message: String?) : ApiException(apiCode, message) {

    class UnknownException(apiCode: Int, message: String?) : VideoCallsApiException(apiCode, message), UnrecoverableException
    class NotFound(apiCode: Int, message: String?) : VideoCallsApiException(apiCode, message), UnrecoverableException
    /**
     * These three extend plain Exception, so they carry no API code, are not ApiException and have
     * no uiString.
     */
    class AnotherConferenceExists : Exception()
    class ConferenceAlreadyConnected : Exception()
    class NoAccessKey: Exception()
    class TariffLimitsMaxParticipants(apiCode: Int, message: String?) : VideoCallsApiException(apiCode, message), UnrecoverableException
    /**
     * Built with a fixed code 403 and no message, unlike the variants that take an API code.
     */
    class VpnRequired() : VideoCallsApiException(403, null), UnrecoverableException
    class ActionNotAllowed(apiCode: Int, message: String?) : VideoCallsApiException(apiCode, message), UnrecoverableException
    class ConferenceNotActive(apiCode: Int, message: String?) : VideoCallsApiException(apiCode, message), UnrecoverableException
    class VideoSessionNotActive(apiCode: Int, message: String?) : VideoCallsApiException(apiCode, message), UnrecoverableException
    class NotAvailableForProduct(apiCode: Int, message: String?) : VideoCallsApiException(apiCode, message), UnrecoverableException
    class RecordExpired(apiCode: Int, message: String?) : VideoCallsApiException(apiCode, message), UnrecoverableException
    /**
     * Fixed code 0 and no message; its text comes from videocall_record_get_failed.
     */
    class RecordFailed() : VideoCallsApiException(0, null), UnrecoverableException

    /**
     * args are only forwarded in the fallback branch; NotAvailableForProduct reuses the
     * ActionNotAllowed text.
     */
    override fun uiString(context: Context, vararg args: Any?): CharSequence {
        return when (this) {
            is NotFound -> context.getString(R.string.videocall_error_1009)
            is ActionNotAllowed -> context.getString(R.string.conferences_error_not_allowed)
            is VpnRequired -> context.getString(R.string.videocall_vpn_required)
            is TariffLimitsMaxParticipants -> context.getString(R.string.videocall_tariff_limits_reached)
            is RecordExpired -> context.getString(R.string.videocall_record_expired)
            is RecordFailed -> context.getString(R.string.videocall_record_get_failed)
            is ConferenceNotActive -> context.getString(R.string.videocall_error_1010)
            is VideoSessionNotActive -> context.getString(R.string.videocall_error_1011)
            is NotAvailableForProduct -> context.getString(R.string.conferences_error_not_allowed)
            else -> super.uiString(context, *args)
        }
    }
}
