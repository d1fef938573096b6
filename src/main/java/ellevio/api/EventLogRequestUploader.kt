/*
 * Sends a request-type log report for one received log request, tagged with that request's id, the
 * profile's device id, the given name and the mail.
 */
package ellevio.api

import com.pelmebex.talker.App
import ellevio.log.BaseLogger
import ellevio.singletons.Log

internal class EventLogRequestUploader(
    private val event: Events.LogRequest,
    private val impl: MessengerImpl,
    private val name: String,
    private val mail: String
) {
    suspend fun upload() {
        Log.uploadReport(
            App.instance,
            BaseLogger.LogType.REQUEST,
            event.logRequestId,
            impl.profile.deviceId,
            "by request\n\n$name",
            mail
        )
    }
}
