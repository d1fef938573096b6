/*
 * Exposes files held in CachedFileRepository through a ContentProvider, looking each Uri up in
 * that repository and serving only read access. The repository is fetched from Injekt on every
 * call and may not be registered yet. In that case openFile throws FileNotFoundException and query
 * returns null, the same as for an unknown Uri. Insert, update, delete and getType do nothing.
 */
package ellevio.classes

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import com.pelmebex.talker.App

import java.io.FileNotFoundException

import ellevio.singletons.Log

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.getOrNull

class CachedFileProvider : ContentProvider() {

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val repository = Injekt.getOrNull<CachedFileRepository>()
        if (repository == null) {
            log("openFile: repository is not ready yet, '$uri'")
            throw FileNotFoundException(uri.toString())
        }
        log("openFile: '$uri', mode: $mode")
        val item = repository.itemByUri(uri)
        if (item == null) {
            log("openFile: invalid uri – '$uri'")
            throw FileNotFoundException(uri.toString())
        }
        // The requested mode is ignored, and the file is always opened read-only.
        return ParcelFileDescriptor.open(item.file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // A null projection falls back to COLUMNS, the display name and size.
        val columns = projection ?: COLUMNS
        val repository = Injekt.getOrNull<CachedFileRepository>()
        if (repository == null) {
            log("query: repository is not ready yet, '$uri'")
            return null
        }
        val item = repository.itemByUri(uri)
        if (item == null) {
            log("query: not found, '$uri'")
            return null
        }

        var cols = arrayOfNulls<String>(columns.size)
        val values = arrayOfNulls<Any>(columns.size)

        var i = 0
        // Only DISPLAY_NAME and SIZE are answered; other columns, and a size that cannot be read,
        // are skipped. For example, a projection of _id, _display_name and _size gives a one-row
        // cursor with two columns.
        for (col in columns) {
            val value =
                    when (col) {
                        OpenableColumns.DISPLAY_NAME -> item.name
                        OpenableColumns.SIZE -> try {
                            item.file.length()
                        } catch (e: Throwable) {
                            continue
                        }
                        else -> continue
                    }

            cols[i] = col
            values[i] = value
            i += 1
        }

        // Trims the arrays to the i columns that got a value, so cols and data stay aligned.
        cols = cols.copyOf(i)
        val data = values.copyOf(i)
        return MatrixCursor(cols, 1).apply { addRow(data) }
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0

    override fun onCreate(): Boolean = true

    private fun log(msg: String) {
        // Skips logging until App is initialized.
        if (!App.isInitialized()) return
        Log.vP(TAG, msg)
    }

    companion object {
        private const val TAG = "CachedFileProvider"

        private val COLUMNS = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
    }
}
