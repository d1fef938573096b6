/*
 * Interface for downloading, probing and cancelling call recordings, each keyed by a recordId
 * string. Progress and outcomes reach registered Listener objects, and the companion builds the
 * local file name for a recording.
 */
package ellevio.mango.vkcalls

import com.pelmebex.talker.App
import com.pelmebex.talker.R

import ellevio.singletons.Clock
import ellevio.utils.toSafeFilename

interface VideoCallRecords {
    fun downloadRecord(recordId: String, msgId: Long?, filename: String)
    fun probeRecord(recordId: String, filename: String)
    fun cancelDownload(recordId: String)
    fun resumeOnRecordLink(recordId: String)

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    /**
     * A record can end as cancelled, with an optional error, or as ready; previewLink and linkHls
     * may be null, cachedFile never.
     */
    interface Listener {
        fun onRecordDownload(recordId: String, progress: Float)
        fun onRecordDownloadCancelled(recordId: String, error: Throwable?)
        fun onRecordProcessing(recordId: String)
        fun onRecordReady(recordId: String, previewLink: String?, cachedFile: String, linkHls: String?)
    }

    companion object {
        /**
         * Formats recordTime as date plus time, inserts that into the localized
         * videocall_record_item string, appends ".mp4", and runs toSafeFilename over the whole
         * result, extension included.
         */
        fun recordFileName(recordTime: Long): String {
            return (App.instance.getString(
                R.string.videocall_record_item,
                Clock.formatDate(recordTime) + " " + Clock.formatTime(recordTime),
            ) + ".mp4").toSafeFilename()
        }
    }
}
