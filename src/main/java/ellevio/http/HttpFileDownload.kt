/*
 * Declares the contract for downloading a file from a uri into a configured storage directory.
 * Each download is keyed by a uid and reported as a State snapshot of status, byte counts, cached
 * file and any failure. Listeners receive those snapshots through onDownloadState.
 */
package ellevio.http

import java.io.Closeable
import java.io.File

import ellevio.db.FileTransfer
import ellevio.utils.md5

interface HttpFileDownload : Closeable {
    enum class Status {
        /**
         * Empty state, e.g. if {@link start()} wasn't executed for some uri
         */
        NONE,
        ACTIVE,
        DONE,
        FAILED
    }

    /**
     * The constructor is private, so toCacheStorage is the only way to build a Config; it resolves
     * the folder name into a cache directory path.
     */
    class Config private constructor(
            val storageDir: String
    ) {
        companion object {
            fun toCacheStorage(typeFolderName: String) =
                    Config(FileTransfer.buildCacheDirPath(typeFolderName))
        }
    }

    data class State(
            val uri: String,
            val status: Status,
            val cachedFile: File,
            val totalBytes: Long,
            val progressBytes: Long,
            val failure: Throwable? = null
    )

    interface Listener {
        fun onDownloadState(state: State)
    }

    /**
     * Returns null when nothing is cached, while status always returns a State, using NONE when no
     * download was started.
     */
    fun cached(filename: String, uid: String): State?

    fun status(uri: String, filename: String, uid: String = uri.md5()): State

    /**
     * The uid defaults to the md5 of the uri, so calls that leave out uid for the same uri share
     * one key.
     */
    fun start(uri: String, filename: String, uid: String = uri.md5(), expectedSize: Long?)

    fun stop(uri: String)

    fun eraseAll()
    fun clearInactive()

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
}
