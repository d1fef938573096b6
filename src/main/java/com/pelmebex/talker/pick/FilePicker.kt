/*
 * Builds the Intent that opens FilePickerActivity with a FileListFilter in its extras. Each
 * builder reads the profile's cloud storage info at call time, so the limit reflects the current
 * profile. Neither builder sets an extension filter, and both use the same too-large message.
 */
package com.pelmebex.talker.pick

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.StringRes
import com.pelmebex.talker.R
import ellevio.messenger.Profile
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.io.Serializable

/**
 * Intents that start FilePickerActivity: a file for a chat, or a fax document with its send
 * schedule. The size limits are the profile's cloud storage limits.
 */
object FilePicker {
    /**
     * Serializable so that putSerializable can store it in a Bundle. Null fields are stored as
     * null.
     */
    class FileListFilter(
        val fileExtensionFilter: Array<String>?,
        val fileMaxSize: Long?,
        @StringRes val fileTooLargeMessage: Int
    ) : Serializable

    fun intent(context: Context): Intent {
        val storage = Injekt.get<Profile>().cloudStorageInfo
        // Matches the fax filter except that the size comes from fileMaxSize and no schedule flag
        // is set.
        return pickIntent(context, FileListFilter(null, storage.fileMaxSize, R.string.file_picker_file_too_large))
    }

    fun faxIntent(context: Context): Intent {
        val storage = Injekt.get<Profile>().cloudStorageInfo
        return pickIntent(context, FileListFilter(null, storage.faxMaxSize, R.string.file_picker_file_too_large))
            .putExtra(FilePickerActivity.ARG_PICK_SCHEDULE, true)
    }

    /**
     * The filter is wrapped in a Bundle under ARG_FILTER, and that Bundle is put as the extra also
     * named ARG_FILTER. A reader must unwrap both levels.
     */
    private fun pickIntent(context: Context, filter: FileListFilter): Intent =
        Intent(context, FilePickerActivity::class.java)
            .putExtra(FilePickerActivity.ARG_FILTER, Bundle().apply { putSerializable(FilePickerActivity.ARG_FILTER, filter) })
}
