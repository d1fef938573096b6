/*
 * Stores the current download and upload transfer lists as a single serialized string in
 * app-private shared preferences, and reads them back. Saving encodes the state to a JSON element
 * via serializer.xson before passing it to serializer.serialize, while loading hands the stored
 * string to serializer.deserialize.
 */
package ellevio.db

import android.content.Context
import android.content.Context.MODE_PRIVATE
import kotlinx.serialization.Serializable
import ellevio.config.SharedPreferenceNames
import ellevio.serialization.xson.Serializer
import ellevio.singletons.Log

class FileTransferStorage (private val context : Context, private val serializer: Serializer) {

    companion object {
        private const val TAG = "FileTransferStorage"
        private const val PREFERENCES_ITEMS = "items"
        private val PREFERENCES_NAME = SharedPreferenceNames.FileTransferService.value
    }

    @Serializable
    class TransfersState (
        val activeDownloads: List<FileTransfer>,
        val activeUploads: List<FileTransfer>
    )

    fun saveTransfers (state: TransfersState) {
        val s = serializer.serialize(serializer.xson.encodeToJsonElement(
            TransfersState.serializer(),
            state))

        val preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
        /**
         * Each save overwrites the whole previous state under the one key, and apply() schedules
         * the disk write without waiting for it.
         */
        preferences.edit()
            .putString(PREFERENCES_ITEMS, s)
            .apply()
    }

    fun getTransfers (): TransfersState? {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
        val preferenceItems = preferences.getString(PREFERENCES_ITEMS, "")
        return try {
            // A missing or empty value gives null, the same result as a failed decode, so callers
            // see no difference between nothing saved and unreadable data.
            if (preferenceItems.isNullOrEmpty()) null
            else serializer.deserialize(preferenceItems, TransfersState::class.java)
        } catch (e: Throwable) {
            Log.eP(TAG, "#restoreTransfers: ${e.message}, ${preferenceItems}", e)
            null
        }
    }

}
