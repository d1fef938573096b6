/*
 * Binds a video chat message into a list row: it shows the duration, sizes and loads a preview
 * image, and turns the attachment's transfer status into a play button and a circular action
 * button. Each bind reads a fresh status from the adapter's file transfer service, and unbind
 * resets the state, so the next bind counts as fresh. Each new preview URL increments progressId
 * and tags its load with that value. ViewAware applies a result only while its tag still matches,
 * so a late image for an earlier binding is dropped. Clicks go to adapter.internalListener with
 * the bound item.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import java.io.File
import ellevio.messenger.FileTransferState
import ellevio.messenger.VideoMessage
import ellevio.settings
import ellevio.singletons.Clock
import ellevio.singletons.PreviewBuilder
import ellevio.ui.elements.CircularProgressButton
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.dpToPx
import ellevio.utils.setOnClickOnceListener

class VideoMessageView(itemView: View, adapter: MessagesAdapter) :
        BaseMessageView<VideoMessage>(itemView, adapter) {
    companion object {
        @JvmField
        val INCOMING_LAYOUT_ID: Int = R.layout.view_chat_video_message_incoming
        @JvmField
        val OUTGOING_LAYOUT_ID: Int = R.layout.view_chat_video_message_outgoing
    }

    /**
     * Load target that turns whatever the image loader delivers into a preview bitmap through
     * PreviewBuilder. It uses the holder's maxWidth and fixedWidthPreview as they are at delivery
     * time, not at request time.
     */
    inner class ViewAware(private val targetId: Long, imageView: ImageView) : ImageViewAware(imageView, true) {
        private fun getRoundedDrawable(bitmap: Bitmap?): Bitmap? =
                PreviewBuilder.buildPreviewFromBitmap(
                        preview.context, bitmap, true, maxWidth, fixedWidthPreview
                )

        /**
         * Rasterizes the drawable first. A ColorDrawable is drawn at the preview's minimum size,
         * any other drawable at its intrinsic size, and null passes through as a null bitmap. Any
         * exception, for example createBitmap rejecting a non-positive size, is printed and yields
         * null, which clears the image.
         */
        private fun getRoundedDrawable(drawable: Drawable?): Bitmap? {
            try {
                val bitmap = when (drawable) {
                    null -> null
                    is ColorDrawable -> Bitmap.createBitmap(
                            preview.minimumWidth,
                            preview.minimumHeight,
                            Bitmap.Config.ARGB_8888
                    )
                    else -> Bitmap.createBitmap(
                            drawable.intrinsicWidth,
                            drawable.intrinsicHeight,
                            Bitmap.Config.ARGB_8888
                    )
                }
                if (drawable != null && bitmap != null) {
                    val canvas = Canvas(bitmap)
                    drawable.setBounds(0, 0, bitmap.width, bitmap.height)
                    drawable.draw(canvas)
                }
                return getRoundedDrawable(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }

        /**
         * A null bitmap clears the view through the base drawable setter. The invalidate is posted
         * to the view's queue, so the redraw is requested after the current call returns.
         */
        private fun updateImage(bitmap: Bitmap?, view: View) {
            if (bitmap != null)
                super.setImageBitmapInto(bitmap, view)
            else
                super.setImageDrawableInto(null, view)
            view.post { view.invalidate() }
        }

        override fun setImageDrawableInto(drawable: Drawable?, view: View) {
            // Only the load started by the latest preview change may write into the view.
            if (progressId == targetId) {
                updateImage(getRoundedDrawable(drawable), view)
            }
        }

        override fun setImageBitmapInto(bitmap: Bitmap?, view: View) {
            if (progressId == targetId) {
                updateImage(getRoundedDrawable(bitmap), view)
            }
        }
    }

    private val preview = itemView.findViewById<ImageView>(R.id.preview)
    private val playButton = itemView.findViewById<ImageView>(R.id.play_btn)
    private val duration: TextView = itemView.findViewById(R.id.video_duration)
    private val fileAction = itemView.findViewById<CircularProgressButton>(R.id.file_action)

    /**
     * Drawable resource now shown on fileAction, also passed to the action-click listener. 0 means
     * no image, and the initial -1 matches no result, so the first bind always sets the image.
     */
    private var currentActionId: Int = -1
    private var previewUrl: String? = null
    private var fixedWidthPreview = false
    /**
     * Incremented for every new preview URL; each ViewAware captures it at request time.
     */
    private var progressId: Long = 0
    /**
     * Recomputed on every read: RecyclerView width minus 104dp.
     */
    private val maxWidth
        get() = adapter.getRecyclerViewWidth() - dpToPx(104f)

    private var fileTransferState = FileTransferState.UNKNOWN
    /**
     * True from construction or unbind until a bind completes; bind reads it as freshBinding.
     */
    private var recycled = true

    private var lastClicked: Long = 0

    init {
        val onClickListener: (View) -> Unit = {
            if (SystemClock.elapsedRealtime() - lastClicked >= ONCE_CLICK_TIMEOUT) {
                lastClicked = SystemClock.elapsedRealtime()
                item?.let { adapter.internalListener.onListItemClick(it, preview) }
            }
        }
        itemView.setOnClickOnceListener(onClickListener)
        preview.setOnClickOnceListener(onClickListener)
        playButton.setOnClickOnceListener(onClickListener)
        // Returns the listener's result, or false when nothing is bound, so the long press is not
        // consumed.
        val onLongClickListener = View.OnLongClickListener { view ->
            item
                    ?.let { adapter.internalListener.onListItemLongClick(it, view) }
                    ?: false
        }
        preview.setOnLongClickListener(onLongClickListener)
        playButton.setOnLongClickListener(onLongClickListener)
        fileAction.setOnClickOnceListener { view ->
            item?.let { adapter.internalListener.onListItemActionClick(it, view, currentActionId) }
        }
        timeIsLight = true
    }

    override fun bind(item: VideoMessage, position: Int) {
        // Captured before anything else in bind, because recycled is cleared only at the end. Its
        // negation is passed to setProgress for in-progress transfers.
        val freshBinding = recycled
        super.bind(item, position)

        item.data.let { vd ->
            val status = adapter.fileTransferService.statusForFileAttachment(item)

            duration.text = Clock.formatDurationMinutes(vd.duration)
            playButton.visibility = if (status.state == FileTransferState.DONE) VISIBLE else GONE
            // For outgoing messages the locally cached file, if present, is used for the preview
            val newPreviewUrl =
                    if (item.flags.outgoing && status.cachedPathName != null && File(status.cachedPathName).exists())
                        "file://${status.cachedPathName}"
                    else vd.preview_url?.toUri() ?: ""
            // Set whenever originalAuthor is non-null; it affects both the size calculation and
            // the ViewAware rendering.
            fixedWidthPreview = item.originalAuthor != null
            // Re-binding with the same URL keeps the current size and image, even if
            // fixedWidthPreview or maxWidth changed since.
            if (newPreviewUrl != previewUrl) {
                previewUrl = newPreviewUrl
                val size = PreviewBuilder.calculatePreviewSize(
                        preview.context,
                        vd.width,
                        vd.height,
                        true,
                        maxWidth,
                        fixedWidthPreview
                )
                reactions?.maxWidth = size.width
                // The old image is cleared and the view resized before the load, so the row
                // already has the size of the new preview.
                preview.setImageBitmap(null)
                preview.layoutParams.apply {
                    width = size.width
                    height = size.height
                    preview.layoutParams = this
                }
                // Incrementing before the request makes any load still pending for the previous
                // URL stale.
                progressId++
                if (newPreviewUrl.isNotEmpty())
                    ImageLoader.getInstance().displayImage(newPreviewUrl, ViewAware(progressId, preview))
            }

            fileTransferState = status.state

            val actionId = when (fileTransferState) {
                FileTransferState.UNKNOWN -> {
                    fileAction.visibility = GONE
                    R.drawable.cloud_media_reload
                }
                FileTransferState.QUEUED, FileTransferState.IN_PROGRESS -> {
                    // While an upload waits for the server response, the button is hidden and 0
                    // clears its image.
                    if (status.isUpload && status.waitingForServerResponse) {
                        fileAction.visibility = GONE
                        0
                    } else {
                        fileAction.visibility = VISIBLE
                        fileAction.setProgress(status.progress, !freshBinding)
                        if (status.isUpload) showDeliveryStateAsLoading()
                        R.drawable.cloud_media_cancel_download
                    }
                }
                FileTransferState.DONE -> {
                    fileAction.visibility = GONE
                    R.drawable.cloud_media_reload
                }
                FileTransferState.PAUSED, FileTransferState.FAILED -> {
                    // A paused or failed upload is shown as a failed delivery state, not as a
                    // retry button.
                    if (status.isUpload) {
                        showDeliveryStateAsFailed()
                        fileAction.visibility = GONE
                        fileAction.setProgress(status.progress, false)
                        0
                    } else {
                        fileAction.visibility = VISIBLE
                        fileAction.setProgress(0f, false)
                        // The request is posted so the listener runs after bind returns. It is
                        // made on every bind that sees a paused or failed download while
                        // auto-download is allowed.
                        if (settings.allowAutoDownload(item.kind, vd.size, adapter.connectivityMonitor)) {
                            itemView.post {
                                adapter.internalListener.onAutostartFileTransfer(item)
                            }
                        }
                        R.drawable.cloud_media_download
                    }
                }
            }

            // The image is reloaded only when the action changes; 0 clears it.
            if (actionId != currentActionId) {
                currentActionId = actionId
                if (actionId != 0) {
                    fileAction.setImageResource(actionId)
                } else {
                    fileAction.setImageDrawable(null)
                }
            }

            recycled = false
        }
    }

    override fun unbind(recycle: Boolean) {
        super.unbind(recycle)
        // Reset so that canSwipe stays false until a later bind sees DONE.
        fileTransferState = FileTransferState.UNKNOWN
        recycled = true
    }

    /**
     * Only messages whose file transfer is DONE can be swiped.
     */
    override fun canSwipe() = fileTransferState == FileTransferState.DONE
}
