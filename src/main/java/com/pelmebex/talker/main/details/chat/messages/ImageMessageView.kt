package com.pelmebex.talker.main.details.chat.messages

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import java.io.File
import ellevio.messenger.FileTransferState
import ellevio.messenger.ImageMessage
import ellevio.settings
import ellevio.singletons.PreviewBuilder
import ellevio.ui.elements.CircularProgressButton
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.dpToPx
import ellevio.utils.isInternetAvailable
import ellevio.utils.setOnClickOnceListener

class ImageMessageView(itemView: View, adapter: MessagesAdapter) : BaseMessageView<ImageMessage>(itemView, adapter) {
    companion object {
        const val INCOMING_LAYOUT_ID = R.layout.view_chat_image_message_incoming
        const val OUTGOING_LAYOUT_ID = R.layout.view_chat_image_message_outgoing
    }

    private val preview = itemView.findViewById<ImageView>(R.id.preview)
    private val fileAction: CircularProgressButton = itemView.findViewById(R.id.file_action)

    init {
        // Ignores taps that come within ONCE_CLICK_TIMEOUT of lastClicked; itemView and preview
        // share this handler, so one tap that reaches both counts once.
        val onClick: (View) -> Unit = {
            if (SystemClock.elapsedRealtime() - lastClicked >= ONCE_CLICK_TIMEOUT) {
                lastClicked = SystemClock.elapsedRealtime()
                item?.also {
                    adapter.internalListener.onListItemClick(it, preview)
                }
            }
        }
        itemView.setOnClickOnceListener(onClick)
        preview.setOnClickOnceListener(onClick)

        // Returns the listener's result, or false when no item is bound, so the long press is then
        // not consumed.
        preview.setOnLongClickListener {
            item?.run {
                adapter.internalListener.onListItemLongClick(this, it)
            } ?: false
        }

        fileAction.setOnClickOnceListener {
            item?.also {
                // currentActionId tells the listener which icon was tapped: cancel, download or
                // reload.
                adapter.internalListener.onListItemActionClick(it, fileAction, currentActionId)
            }
        }
        timeIsLight = true
    }

    private var previewUrl: String? = null
    /**
     * Starts at -1, which differs from 0 and from the drawable ids bind assigns, so the first bind
     * always sets the icon.
     */
    private var currentActionId = -1
    /**
     * True when the message has an originalAuthor; PreviewBuilder gets it both when sizing the
     * view and when building the bitmap.
     */
    private var fixedWidthPreview = false

    private val maxWidth: Float
        get() {
            // Recomputed on each read: for example, a 1080 px wide list at density 3 gives 1080 -
            // 312 = 768 px.
            return adapter.getRecyclerViewWidth() - App.instance.dpToPx(104f)
        }

    /**
     * Only the load whose id equals this value may update the preview.
     */
    private var progressId: Long = 0L

    inner class ViewAware(private val id: Long, imageView: ImageView) : ImageViewAware(imageView, true) {
        fun getLoadId(): Long = id

        private fun getRoundedDrawable(bitmap: Bitmap?): Bitmap? {
            return PreviewBuilder.buildPreviewFromBitmap(preview.context, bitmap, true, maxWidth, fixedWidthPreview)
        }

        /**
         * A ColorDrawable has no intrinsic size, so the preview's minimum size is used; other
         * drawables are drawn at their intrinsic size. Any exception, such as createBitmap
         * rejecting a zero size, yields null.
         */
        private fun getRoundedDrawable(drawable: Drawable?): Bitmap? {
            return try {
                val bitmap = if (drawable == null) {
                    null
                } else if (drawable is ColorDrawable) {
                    Bitmap.createBitmap(preview.minimumWidth, preview.minimumHeight, Bitmap.Config.ARGB_8888)
                } else {
                    Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                }

                drawable?.run {
                    bitmap?.also {
                        draw(Canvas(it))
                    }
                }

                getRoundedDrawable(bitmap)
            } catch (ex: Exception) {
                ex.printStackTrace()
                null
            }
        }

        private fun updateImage(bitmap: Bitmap?, view: View) {
            if (bitmap !== null) {
                super.setImageBitmapInto(bitmap, view)
            } else {
                super.setImageDrawableInto(null, view)
            }
            // Invalidation is posted, so the view redraws after the current pass.
            view.post { view.invalidate() }
        }

        override fun setImageDrawableInto(drawable: Drawable?, view: View) {
            if (progressId == id) {
                updateImage(getRoundedDrawable(drawable), view)
            }
        }

        override fun setImageBitmapInto(bitmap: Bitmap?, view: View) {
            if (progressId == id) {
                updateImage(getRoundedDrawable(bitmap), view)
            }
        }
    }

    private var fileTransferState: FileTransferState = FileTransferState.UNKNOWN

    override fun bind(item: ImageMessage, position: Int) {
        val wasRecycled = recycled
        super.bind(item, position)

        val data = item.data
        val info = adapter.fileTransferService.statusForFileAttachment(item)
        val prevSize = PreviewBuilder.isPreviewMeaningless(item.kind, data.size)
        // True only for an outgoing message whose cached file exists and whose length equals
        // data.size; a null path gives false. For example, 300000 of 500000 bytes cached gives
        // false.
        val previewLoaded = File(info.cachedPathName?.let { it } ?: "").let {
            (item.flags.outgoing && info.cachedPathName?.let { _ -> it.exists() && it.length() == data.size }
                    ?: false)
        }
        // Over 2 * 1024 * 1024 = 2097152 bytes with internet available, the remote preview is used
        // instead of the local file.
        val largeFile = item.isSent && !prevSize && File(info.cachedPathName?.let { it } ?: "").length() > (2 * 1024 * 1024) && this.itemView.context.isInternetAvailable()

        val url = when {
            previewLoaded && !largeFile -> {
                // Complete local copy of an outgoing file
                "file://${info.cachedPathName}"
            }

            prevSize -> {
                // No meaningful preview, display the local file
                "file://${info.cachedPathName}"
            }

            else -> data.preview_url?.toUri() ?: ""
        }

        fixedWidthPreview = item.originalAuthor != null

        // Resizing and reloading happen only when the URL changes, so rebinds for progress updates
        // do not restart the image load.
        if (url != previewUrl) {
            with(PreviewBuilder.calculatePreviewSize(preview.context, data.width, data.height, true, maxWidth, fixedWidthPreview)) {
                reactions?.maxWidth = width
                preview.layoutParams.let {
                    // layoutParams are reassigned only when the size differs, which avoids a
                    // needless layout request.
                    if (it.width != width || it.height != height) {
                        it.width = width
                        it.height = height
                        preview.layoutParams = it
                    }
                }
            }

            // With no meaningful preview, loading waits for a complete local copy or DONE; until
            // then previewUrl stays unchanged, so a later bind tries again.
            if (!prevSize || (previewLoaded && !largeFile) || info.state == FileTransferState.DONE) {
                previewUrl = url
                progressId++
                if (url.isNotEmpty()) {
                    ImageLoader.getInstance().displayImage(url, ViewAware(progressId, preview))
                }
            }
        }

        fileTransferState = info.state

        // 0 means the button shows no icon.
        val newActionId = when (info.state) {
            FileTransferState.QUEUED, FileTransferState.IN_PROGRESS -> {
                // In case of sending file we should check that whole state is "sending",
                // and not just a file transfer state
                if (info.isUpload && info.waitingForServerResponse) {
                    fileAction.visibility = View.GONE
                    0
                } else {
                    fileAction.visibility = View.VISIBLE
                    // Animates only when the holder was not just recycled, so a reused row jumps
                    // straight to the current progress.
                    fileAction.setProgress(info.progress, !wasRecycled)
                    if (info.isUpload) {
                        showDeliveryStateAsLoading()
                    }
                    R.drawable.cloud_media_cancel_download
                }
            }

            FileTransferState.PAUSED, FileTransferState.FAILED -> {
                // Treat paused and failed state the same
                if (info.isUpload) {
                    showDeliveryStateAsFailed()
                    fileAction.visibility = View.GONE
                    fileAction.setProgress(info.progress, false)
                    0
                } else {
                    fileAction.visibility = View.VISIBLE
                    fileAction.setProgress(0f, false)
                    // Files without a meaningful preview are always fetched, others only if auto-download allows it
                    if ((prevSize || settings.allowAutoDownload(item.kind, data.size, adapter.connectivityMonitor))) {
                        // Posted, so the listener runs after bind returns, not during it.
                        itemView.post {
                            adapter.internalListener.onAutostartFileTransfer(item)
                        }
                    }
                    R.drawable.cloud_media_download
                }
            }

            FileTransferState.UNKNOWN, FileTransferState.DONE -> {
                fileAction.visibility = View.GONE
                R.drawable.cloud_media_reload
            }
        }

        // The image is replaced only when the id changes.
        if (newActionId != currentActionId) {
            currentActionId = newActionId
            if (currentActionId != 0) {
                fileAction.setImageResource(newActionId)
            } else {
                fileAction.setImageDrawable(null)
            }
        }

        recycled = false
    }

    private var lastClicked: Long = 0L

    /**
     * Starts true, so the very first bind also skips the progress animation.
     */
    private var recycled = true

    override fun unbind(recycle: Boolean) {
        // Only a recycle clears the bitmap and previewUrl, forcing a reload on the next bind;
        // otherwise the same URL skips reloading.
        if (recycle) {
            preview.setImageBitmap(null)
            previewUrl = null
        }
        super.unbind(recycle)
        fileTransferState = FileTransferState.UNKNOWN
        recycled = true
    }

    override fun canSwipe(): Boolean {
        // Swiping is allowed only after the attachment transfer is DONE; unbind resets the state
        // to UNKNOWN.
        return fileTransferState == FileTransferState.DONE
    }
}
