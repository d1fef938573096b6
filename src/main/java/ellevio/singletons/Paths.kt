/*
 * Gathers app storage paths, storage mount-state checks, directory creation and recursive
 * deletion. Also reports free and available byte counts for the data partition and the app's
 * external files directory.
 */
package ellevio.singletons

import android.os.Environment
import android.os.StatFs
import com.pelmebex.talker.App
import java.io.File

object Paths {
    private val LOG_TAG = Paths::class.java.name

    /**
     * Ends with the separator, so callers can append file names directly.
     */
    val DIR_INTERNAL_STORAGE: String
        get() = App.instance.filesDir.absolutePath +
                File.separator

    val DIR_EXTERNAL_STORAGE: String
        get() = App.instance.filesDir.absolutePath +
                File.separator

    /**
     * For example, a filesDir of /data/x/files yields /data/x/files/MTalker/.
     */
    val DIR_EXTERNAL_STORAGE_APPDATA: String
        get() = DIR_EXTERNAL_STORAGE +
                "MTalker" +
                File.separator

    val isExternalStorageWritable: Boolean
        get() {
            val state = Environment.getExternalStorageState()
            return Environment.MEDIA_MOUNTED == state
        }

    val isExternalStorageReadable: Boolean
        get() {
            val state = Environment.getExternalStorageState()
            // A read-only mount counts as readable but not as writable.
            return Environment.MEDIA_MOUNTED == state ||
                    Environment.MEDIA_MOUNTED_READ_ONLY == state
        }

    fun forceDirs(path: String): Boolean {
        return try {
            val dir = File(path)
            // mkdirs returns false when the directory already exists, so isDirectory turns that
            // case into success. A regular file at path gives false.
            dir.mkdirs() || dir.isDirectory
        } catch (e: Throwable) {
            Log.e(LOG_TAG, "can't create '$path' dir", e)
            false
        }
    }

    fun deleteRecursive(fileOrDirectory: File) {
        // Children are deleted first because File.delete fails on a non-empty directory. A null
        // listFiles result is treated as empty, and the final delete result is ignored.
        if (fileOrDirectory.isDirectory) for (child in fileOrDirectory.listFiles() ?: arrayOf()) {
            deleteRecursive(child)
        }
        fileOrDirectory.delete()
    }

    val freeSpace: Long
        get() {
            val stat = StatFs(Environment.getDataDirectory().path)
            return stat.freeBytes
        }
    val availableSpace: Long
        get() {
            val stat = StatFs(Environment.getDataDirectory().path)
            return stat.availableBytes
        }
    val externalFreeSpace: Long
        get() {
            // -1 signals that the app is not initialized or the external files directory is
            // unavailable.
            if (!App.isInitialized()) return -1L
            val dir = App.instance.getExternalFilesDir(null) ?: return -1L
            val stat = StatFs(dir.absolutePath)
            return stat.freeBytes
        }
    val externalAvailableSpace: Long
        get() {
            if (!App.isInitialized()) return -1L
            val dir = App.instance.getExternalFilesDir(null) ?: return -1L
            val stat = StatFs(dir.path)
            return stat.availableBytes
        }
}
