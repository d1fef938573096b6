/*
 * Represents a location message whose JSON payload carries an optional name and address plus
 * latitude and longitude. Reading data decodes that payload every time and never throws; text()
 * builds the display string from it. Only the name-only form is stored in cachedText.
 */
package ellevio.messenger

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import kotlinx.serialization.Serializable
import ellevio.api.OriginalAuthor
import ellevio.config.BuildType
import ellevio.serialization.json
import ellevio.singletons.Log

class GeolocationMessage(
    sid: Long?,
    localId: String?,
    stime: Long,
    chatId: String,
    authorAccount: String?,
    payload: String?,
    flags: MsgFlags,
    replyTo: String?,
    originalAuthor: OriginalAuthor?,
    reactions: String?
) : Message(sid, localId, stime, MsgKind.GEO.value, flags, chatId, authorAccount, payload, replyTo, originalAuthor, reactions) {
    @Serializable
    class Payload(val name: String? = null, val address: String? = null, val lat: Double, val long: Double)

    val data: Payload get() {
        val srcData = payload
        return (if (!srcData.isNullOrEmpty()) {
            // A decode failure is logged and becomes null, so a broken or missing payload yields
            // the 0.0/0.0 fallback below.
            try { json.decodeFromString<Payload?>(srcData) } catch(ex: Exception) { Log.w(Payload::class.java.name, ex); BuildType.devFeatures.logs.showValidationExceptions; null }
        } else null) ?: Payload(lat = 0.0, long = 0.0)
    }

    private var cachedText: String? = null

    override fun text(chatType: ChatType, vcards: VcardStorage): String {
        if (cachedText == null) {
            val data = this.data
            val coordinates = App.resources.getString(R.string.geo_latitude_longitude, data.lat, data.long)
            // An empty name or address counts as missing and is replaced by the coordinates. For
            // example, name "Home" with no address gives "Home (coordinates)"; with neither, both
            // equal the coordinates, which are then cached.
            val name = data.name?.ifEmpty { null } ?: coordinates
            val address = data.address?.ifEmpty { null } ?: coordinates
            // Only the plain name is cached; the combined form is rebuilt on each call
            if (address != name) return "$name ($address)"
            cachedText = name
        }
        return cachedText ?: ""
    }

}
