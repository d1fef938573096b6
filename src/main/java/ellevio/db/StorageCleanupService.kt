package ellevio.db

import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs

import ellevio.messenger.FileTransferService
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.addAll
import ellevio.utils.async
import ellevio.utils.formatFileSizeFloat
import ellevio.utils.getNameTag
import ellevio.utils.uiThread

class StorageCleanupService(
    private val fileTransferService: FileTransferServiceImpl,
    private val operationQueue: CoroutineContext
) {
    companion object {
        private const val TAG = "StorageCleanupService"
        /**
         * One hour is 3,600,000 ms.
         */
        private const val EXCLUDE_BY_AGE_LIMIT = 1000L * 60L * 60L // If the file younger one hour skip it during outdated cleanup

        // Document extensions
        private val DOCUMENT_EXTS = arrayOf(".doc", ".docx", ".xls", ".xlsx", ".pdf", ".ppt", ".pptx")
                                        .let { it + it.map { it + ".partial" } } // Plus their .partial variants
    }

    /**
     * Measures the total size of cached files organized by category.
     * Scans filesystem directories for images, video, documents, and misc files.
     * Result is returned via callback on the UI thread.
     *
     * @param completion Callback receiving measured statistics as CachedStats
     */
    fun measureStats(completion: (FileTransferService.CachedStats) -> Unit) {
        async(operationQueue) {
            val images = measureDirStats("Images", null)
            val video = measureDirStats("Video", null)
            val documents = measureDirStats("Documents", DOCUMENT_EXTS)
            // Misc covers every file in Documents, Audio, CallRecords and AttendantMelodies, minus
            // the document-extension files already counted. For example, a 10 MB Documents folder
            // with 6 MB of .pdf/.docx gives documents 6 MB and adds 4 MB to misc.
            val misc = (measureDirStats("Documents", null) + measureDirStats("Audio", null) + measureDirStats("CallRecords", null) +
                    measureDirStats("AttendantMelodies", null)) - documents // Document files are counted separately
            val videoCalls = measureDirStats("VideoCalls", null)

            val stats = FileTransferService.CachedStats(
                mapOf(
                    FileTransfer.CacheType.IMAGES to images,
                    FileTransfer.CacheType.VIDEO to video,
                    FileTransfer.CacheType.DOCUMENTS to documents,
                    FileTransfer.CacheType.MISC to misc,
                    FileTransfer.CacheType.VIDEOCALLS to videoCalls
                )
            )
            uiThread { completion(stats) }
        }
    }

    /**
     * Clears cached files for specified category types.
     * Deletes files from corresponding filesystem directories.
     * Result is returned via callback on the UI thread.
     *
     * @param types List of CacheType categories to clear
     * @param completion Callback invoked after cleanup completes
     */
    fun cleanupByType(types: List<FileTransfer.CacheType>, completion: () -> Unit) {
        async(operationQueue) {
            types.forEach {
                when (it) {
                    FileTransfer.CacheType.IMAGES -> clearDir("Images", null, null)
                    FileTransfer.CacheType.VIDEO -> clearDir("Video", null, null)
                    FileTransfer.CacheType.DOCUMENTS -> clearDir("Documents", DOCUMENT_EXTS, null)
                    FileTransfer.CacheType.MISC -> {
                        clearDir("Documents", null, DOCUMENT_EXTS)
                        clearDir("Audio", null, null)
                        clearDir("CallRecords", null, null)
                        clearDir("AttendantMelodies", null, null)
                    }
                    FileTransfer.CacheType.VIDEOCALLS -> clearDir("VideoCalls", null, null)
                }
            }
            uiThread { completion() }
        }
    }

    /**
    * Cleans up files exceeding specified byte limit.
    * Removes files oldest-first until total size is under limit.
    * Skips files less than 1 hour old.
    * Result is returned via callback on the UI thread.
    *
    * @param limit Maximum allowed cache size in bytes
    * @param completion Callback invoked after cleanup completes
    */
    fun cleanupByLimit(limit: Long, completion: () -> Unit) {
        async(operationQueue) {
            val files = mutableListOf<File>()
            files.addAll(listByType("Images"))
            files.addAll(listByType("Video"))
            files.addAll(listByType("Documents"))
            files.addAll(listByType("Audio"))
            files.addAll(listByType("CallRecords"))
            files.addAll(listByType("AttendantMelodies"))
            files.addAll(listByType("VideoCalls"))

            // Oldest first, ties broken by name
            files.sortWith { first, second ->
                val byDate = first.lastModified().compareTo(second.lastModified())
                if (byDate != 0) byDate else first.name.compareTo(second.name)
            }
            var total = files.sumOf { it.length() }
            // Bytes still to free. For example, total 500 MB with limit 400 MB leaves 100 MB to
            // remove. At or under the limit the value is zero or less and the loop never runs.
            var leftOverToRemove = total - limit
            var index = 0
            while (leftOverToRemove > 0) {
                // Running out of files ends the loop even if the limit is still exceeded, for
                // example when the remaining files are too fresh.
                val file = files.getOrNull(index) ?: break
                val size = file.length()

                // A file whose timestamp cannot be read counts as time 0, so it is treated as old
                // and can be deleted.
                val lastModified = try {
                    file.lastModified()
                } catch (e: Throwable) {
                    Log.e("Utils.suppress", e)
                    0L
                }
                if (Clock.system() - lastModified < EXCLUDE_BY_AGE_LIMIT) {
                    Log.p(TAG, "#cleanup #toonew – skipped as too fresh ${file.name}, ${Clock.formatDateTime(file.lastModified())}, ${formatFileSizeFloat(size)} ")
                } else {
                    Log.p(TAG, "#cleanup #outdate – removing ${file.name}, ${Clock.formatDateTime(file.lastModified())}, ${formatFileSizeFloat(size)} ")
                    fileTransferService.cancelTransfer(file, false) // Cancel any transfer bound to the file before deletion
                    val deleted = try {
                        file.delete()
                    } catch (e: Throwable) {
                        Log.e("Utils.suppress", e)
                        false
                    }
                    // Only a successful delete reduces the remainder, using the size read before
                    // deletion.
                    if (deleted) leftOverToRemove -= size
                }

                index++
            }

            // Called once after all cancellations, even when nothing was deleted.
            fileTransferService.resumeOperations()

            // Taken only when deletion overshot the needed amount. An exact hit or a shortfall
            // logs the completed message instead. total is never updated, so it is the size before
            // cleanup.
            if (total > limit && leftOverToRemove < 0)
                Log.d(TAG, "#cleanup #outdate – removed overflow ${formatFileSizeFloat(abs(leftOverToRemove))} (cur: $total, max: $limit)")
            else Log.d(TAG, "#cleanup #outdate – completed (cur: $total, max: $limit)")

            uiThread { completion() }
        }
    }

    /**
     * Case-insensitive suffix match, so ".PDF" counts as ".pdf".
     */
    private fun hasExtension(file: File, exts: Array<String>) = exts.any { file.name.endsWith(it, true) }

    private fun measureDirStats(dirName: String, exts: Array<String>?): Long {
        return try {
            val dir = File(FileTransfer.buildCacheDirPath(dirName))
            // A missing directory lists as null and sums to 0. Any other failure also yields 0.
            dir.listFiles().orEmpty().sumOf { if (exts != null && !hasExtension(it, exts)) 0L else it.length() }
        } catch (e: Throwable) {
            0L
        }
    }

    private fun clearDir(dirName: String, include: Array<String>?, exclude: Array<String>?) {
        try {
            val dir = File(FileTransfer.buildCacheDirPath(dirName))
            val files = dir.listFiles().orEmpty()
            files.forEach {
                // Include keeps only matching files and exclude drops matching ones. With both
                // null the whole directory is cleared.
                if (include != null && !hasExtension(it, include)) return@forEach
                if (exclude != null && hasExtension(it, exclude)) return@forEach

                fileTransferService.cancelTransfer(it, false) // Cancel any transfer bound to the file before deletion
                Log.p(TAG, "#cleanup removing - ${it.name}")
                try {
                    it.delete()
                } catch (e: Throwable) {
                    Log.e(getNameTag(this::class), e)
                }
            }

            // Skipped if listing or filtering throws, because the outer catch swallows the error.
            fileTransferService.resumeOperations()
        } catch (e: Throwable) {
        }
    }

    /**
     * A missing or unreadable directory contributes no files.
     */
    private fun listByType(dirName: String): Array<File> = try {
        File(FileTransfer.buildCacheDirPath(dirName)).listFiles() ?: emptyArray()
    } catch (e: Throwable) {
        emptyArray()
    }
}
