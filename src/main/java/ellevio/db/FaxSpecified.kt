/*
 * Adds the fax request parameters for an upload of kind FAX, sending the number and start time
 * only when they are set.
 */
package ellevio.db

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import ellevio.messenger.MsgKind

@Serializable
class FaxSpecified(val number: String?, private val faxStartTime: Long?) : UploadMessageSpecified(MsgKind.FAX) {

	override fun putParams(transfer: FileTransfer, params: MutableMap<String, JsonPrimitive>) {
		// The fax flag is sent even with no number or start time.
		params["fax"] = JsonPrimitive(1)
		if (number != null) params["faxNumber"] = JsonPrimitive(number)
		if (faxStartTime != null) params["startTime"] = JsonPrimitive(faxStartTime)
	}
}
