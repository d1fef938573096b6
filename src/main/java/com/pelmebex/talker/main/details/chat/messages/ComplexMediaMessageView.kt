/*
 * Sizes and draws the preview of an image or video message inside a chat bubble. getPreviewUrl
 * chooses between a local cached file and a remote preview URL, and getSize works out the image
 * and container dimensions from the payload size, the bubble contents and the screen.
 * bindMediaPreview sizes the view, bubble and reactions row, then starts an ImageLoader load
 * through MediaViewAware. MediaViewAware draws the bitmap centred over a blurred backdrop and
 * rounds the corners. progressId is shared state: each new URL or recycle increments it, so
 * results that arrive late from an older load are dropped.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Size
import android.view.View
import android.widget.ImageView

import androidx.core.graphics.createBitmap
import com.google.android.renderscript.Toolkit
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ChatMessageTemplateBinding
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware

import java.io.File

import ellevio.messenger.FileBasedMessage
import ellevio.messenger.FileTransferService
import ellevio.messenger.FileTransferState
import ellevio.messenger.ImageMessage
import ellevio.messenger.Message
import ellevio.messenger.VideoMessage
import ellevio.singletons.Log
import ellevio.singletons.PreviewBuilder
import ellevio.utils.dpToPx
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.isInternetAvailable
import ellevio.utils.removePrefix

abstract class ComplexMediaMessageView<T : FileBasedMessage>(
    binding: ChatMessageTemplateBinding,
    adapter: MessagesAdapter
) : ComplexFileBasedMessageView<T>(binding, adapter) {

    companion object {
        val minSize = App.resources.getDimensionPixelSize(R.dimen.msg_media_min_size)
        val maxSize = App.resources.getDimensionPixelSize(R.dimen.msg_media_max_size)

        val cornerRadius = App.resources.getDimension(R.dimen.rounded_image_radius)

        fun getPreviewUrl(fileTransferService: FileTransferService, message: Message): String? {
            val payload = when (message) {
                is ImageMessage -> message.data
                is VideoMessage -> message.data
                else -> return null
            }
            val status = fileTransferService.statusForFileAttachment(message as FileBasedMessage)
            val fairlySmall = PreviewBuilder.isPreviewMeaningless(message.kind, payload.size)
            val cachedFile = File(status.cachedPathName ?: "")
            // Comparing the cached length with payload.size ensures only a complete copy of the
            // file is shown.
            val outgoingNotSent = message.flags.outgoing && status.cachedPathName != null
                    && cachedFile.exists() && cachedFile.length() == payload.size
            val shouldBeLocalFile = outgoingNotSent && (
                    (!message.isSent)
                            || (fairlySmall)
                            || cachedFile.length() <= 2 * 1024 * 1024 //2Mb
                            || !isInternetAvailable(App.instance)
                    )
            val downloadCompleted = status.state == FileTransferState.DONE
            return when {
                shouldBeLocalFile -> "file://${status.cachedPathName}"
                fairlySmall -> if (downloadCompleted) "file://${status.cachedPathName}" else null
                else -> {
                    ((payload as? ImageMessage.Payload)?.preview_url
                        ?: (payload as? VideoMessage.Payload)?.preview_url)?.toUri()
                }
            }
        }
    }


    private var preview: ImageView? = null
    private var previewUrl: String? = null

    class ImageSize(
        val width: Int,
        val height: Int,
        val containerWidth: Int,
        val containerHeight: Int,
    )

    /**
     * Falls back to a minSize square when there is no item, the message is another kind, or the
     * payload dimensions are missing or zero. With maxSize 600, a width limit of 800 and a height
     * limit of 500, a 1200x800 image gives 600x400. An 800x1200 portrait image is fitted to height
     * 500, which gives width 333.
     */
    protected fun getSize(): ImageSize {
        val size = ImageSize(minSize, minSize, minSize, minSize)

        val item = item ?: return size
        val source = when (item) {
            is ImageMessage -> item.data.run {
                Size(width ?: 0, height ?: 0)
            }

            is VideoMessage -> item.data.run {
                Size(width ?: 0, height ?: 0)
            }

            else -> return size
        }

        if (source.width < 1 || source.height < 1) {
            Log.w(TAG, "invalid preview source size! w: ${source.width}, h: ${source.height}")
            return size
        }

        /**
         * The container width starts at minSize and widens to maxSize when a name, reply, forward
         * or visible text needs room. Reactions widen it by 50dp each, counting at most three.
         */
        var maxWidth = minSize

        if (hasName || hasReply || hasForward)
            maxWidth = maxWidth.coerceAtLeast(Companion.maxSize)

        if (textBinding != null && textBinding!!.root.visibility == View.VISIBLE)
            maxWidth = maxWidth.coerceAtLeast(Companion.maxSize)

        if (showReactions) {
            val reactions = (item as Message).reactionsCount?.size ?: 0
            val count = minOf(reactions, 3)
            maxWidth = maxWidth.coerceAtLeast(count * dpToPx(50))
        }
        /**
         * This horizontal reserve is taken off the RecyclerView width before it limits any size.
         */
        val screenPaddings = dpToPx(104f) * 0.95f

        val maxRecyclerViewWidth = (adapter.getRecyclerViewWidth() - screenPaddings).toInt()
        val maxRecyclerViewHeight = (binding.root.resources.displayMetrics.heightPixels * 0.4).toInt()


        /**
         * First clamps maxWidth into the range minSize to maxSize, then caps the result by the
         * available RecyclerView width.
         */
        val containerWidth = minSize.coerceAtLeast(maxWidth).coerceAtMost(maxSize)
            .coerceAtMost(maxRecyclerViewWidth)
        val maxImageWidth = maxSize.coerceAtMost(maxRecyclerViewWidth)
        val maxImageHeight = maxSize.coerceAtMost(maxRecyclerViewHeight)

        // fit to the maximum width; too tall or portrait images are fitted to the maximum height
        var width = maxImageWidth.toFloat()
        var height = source.height * (width / source.width)

        /**
         * Portrait sources are always fitted to the height limit, even when their width-fitted
         * height would fit.
         */
        if (height > maxImageHeight || source.height > source.width) {
            width = maxImageHeight.toFloat() / source.height * source.width
            height = maxImageHeight.toFloat()
        }

        /**
         * Adding 0.5 before truncation rounds positive values to the nearest pixel.
         */
        val w = (width + 0.5F).toInt()
        val h = (height + 0.5F).toInt()

        /**
         * The container is never smaller than the image. Any extra area is filled by the blurred
         * backdrop that MediaViewAware draws.
         */
        return ImageSize(w, h, maxOf(containerWidth, w), maxOf(minSize, h))
    }

    /**
     * id is the progressId at the moment the load started. Results are applied only while it still
     * equals the current progressId.
     */
    private inner class MediaViewAware(val id: Long, imageView: ImageView) :
        ImageViewAware(imageView, true) {
        /**
         * Renders into a bitmap of the container size, so its size must match what
         * bindMediaPreview gave the view.
         */
        private fun getRoundedDrawable(bitmap: Bitmap?): Bitmap? {
            if (bitmap == null)
                return null

            if (bitmap.width < 1 || bitmap.height < 1)
                return null

            return try {
                val size = getSize()
                val roundBitmap = createBitmap(size.containerWidth, size.containerHeight)
                val canvas = Canvas(roundBitmap)

                val paint = Paint()
                paint.isAntiAlias = true
                paint.isFilterBitmap = true
                paint.isDither = true

                // The backdrop is drawn only when the fitted image leaves part of the container
                // uncovered.
                if (size.width < size.containerWidth || size.height < size.containerHeight) {
                    // The backdrop is built at quarter resolution, so the blur costs less before
                    // it is stretched back to full size.
                    val blurBitmap = createBitmap(size.containerWidth / 4, size.containerHeight / 4)

                    val sx = blurBitmap.width.toFloat() / bitmap.width
                    val sy = blurBitmap.height.toFloat() / bitmap.height
                    // The larger scale gives a centre crop that fills the backdrop. For a 1000x500
                    // bitmap and a 150x100 backdrop, s is 0.2 and x is 125, so the middle 750x500
                    // region keeps the 1.5 aspect ratio.
                    val s = maxOf(sx, sy)

                    val blurCanvas = Canvas(blurBitmap)

                    var x = (bitmap.width - blurBitmap.width / s).toInt() / 2
                    var y = (bitmap.height - blurBitmap.height / s).toInt() / 2

                    blurCanvas.drawBitmap(
                        bitmap,
                        Rect(x, y, bitmap.width - x, bitmap.height - y),
                        Rect(0, 0, blurBitmap.width, blurBitmap.height),
                        paint
                    )

                    Rect(0, 0, blurBitmap.width, blurBitmap.height).apply {
                        blurCanvas.drawRect(this@apply, Paint().apply {
                            // A translucent light grey wash is laid over the crop before blurring.
                            color = 0x40d8d8d8
                        })
                    }

                    val blurredBitmap = Toolkit.blur(blurBitmap, 16)


                    canvas.drawBitmap(
                        blurredBitmap,
                        Rect(0, 0, blurredBitmap.width, blurredBitmap.height),
                        Rect(0, 0, roundBitmap.width, roundBitmap.height),
                        paint
                    )

                    blurredBitmap.recycle()
                    blurBitmap.recycle()
                }

                // The smaller scale fits the whole bitmap inside the container, and x and y centre
                // it, as a letterbox.
                val s = minOf(
                    roundBitmap.width.toFloat() / bitmap.width,
                    roundBitmap.height.toFloat() / bitmap.height
                )

                val x = (roundBitmap.width - bitmap.width * s).toInt() / 2
                val y = (roundBitmap.height - bitmap.height * s).toInt() / 2

                canvas.drawBitmap(
                    bitmap,
                    Rect(0, 0, bitmap.width, bitmap.height),
                    Rect(x, y, roundBitmap.width - x, roundBitmap.height - y),
                    paint
                )

                // The finished square-cornered bitmap becomes a clamped shader, so drawRoundRect
                // copies it into a new bitmap with rounded corners. The intermediate bitmap can
                // then be recycled.
                val newPaint = Paint(Paint.FILTER_BITMAP_FLAG)
                newPaint.isAntiAlias = true
                val bitmapShader = BitmapShader(
                    roundBitmap, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP
                )
                newPaint.setShader(bitmapShader)

                val mRectF = Bitmap.createBitmap(
                    size.containerWidth, size.containerHeight,
                    Bitmap.Config.ARGB_8888
                )

                Canvas(mRectF).drawRoundRect(
                    0f,
                    0f,
                    size.containerWidth.toFloat(),
                    size.containerHeight.toFloat(),
                    cornerRadius, cornerRadius, newPaint
                )
                roundBitmap.recycle()
                mRectF
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            }
        }

        /**
         * A ColorDrawable has no intrinsic size, so it is rasterised as a minSize square. Other
         * drawables are drawn at their intrinsic size and then go through the bitmap path.
         */
        private fun getRoundedDrawable(drawable: Drawable?): Bitmap? {
            return try {

                val bitmap = when {
                    drawable == null -> null
                    drawable is ColorDrawable -> createBitmap(minSize, minSize)

                    else -> createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight)
                }

                bitmap?.let { drawable?.setBounds(0, 0, it.width, it.height) }
                bitmap?.let { drawable?.draw(Canvas(it)) }

                getRoundedDrawable(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        private fun updateImage(bitmap: Bitmap?, view: View) {
            if (bitmap != null) {
                super.setImageBitmapInto(bitmap, view)
            } else {
                super.setImageDrawableInto(null, view)
            }

            // The invalidate is posted so that it runs on the view's thread after the image has
            // been set.
            view.post { view.invalidate() }
        }

        override fun setImageDrawableInto(drawable: Drawable?, view: View) {
            // Placeholder or failure drawables from a superseded load are ignored.
            if (progressId == id)
                updateImage(getRoundedDrawable(drawable), view)
        }

        override fun setImageBitmapInto(bitmap: Bitmap?, view: View) {
            if (progressId == id) {
                updateImage(getRoundedDrawable(bitmap), view)
            }
        }
    }

    /**
     * Incremented whenever the displayed URL changes or the view is recycled. Any MediaViewAware
     * still holding an older id becomes inert.
     */
    private var progressId = 0L

    protected fun bindMediaPreview(view: ImageView, item: FileBasedMessage) {
        // Only logs, with a stack trace, when this holder is bound to a different ImageView than
        // before; binding continues anyway.
        if (!(preview == null || preview == view))
            Log.wtf("check", getCurrentStackTrace())

        preview = view

        val size = getSize()

        view.layoutParams = view.layoutParams.also {
            it.width = size.containerWidth
            it.height = size.containerHeight
        }

        // Layout params are reassigned only when the width actually differs, which avoids
        // requesting a needless layout on every bind.
        if (binding.bubble.layoutParams.width != size.containerWidth + binding.bubble.paddingStart + binding.bubble.paddingEnd)
            binding.bubble.apply {
                layoutParams = layoutParams.also {
                    it.width = size.containerWidth + paddingStart + paddingEnd
                }
            }

        if (binding.chatMessageReactions.maxWidth != size.containerWidth)
            binding.chatMessageReactions.maxWidth = size.containerWidth

        var url = getPreviewUrl(adapter.fileTransferService, item as Message)

        if (url != previewUrl) {
            val file = url?.removePrefix("file://")
            if (file != url && file != null) {
                if (!File(file).exists())
                    url = null
            }

            previewUrl = url
            // The counter is incremented before the load starts, so the new MediaViewAware holds
            // the current id.
            progressId++

            if (url.isNullOrEmpty()) {
                view.setImageDrawable(null)
            } else {
                ImageLoader.getInstance().displayImage(url, MediaViewAware(progressId, view))
            }
        }
    }

    /**
     * With recycle false, nothing happens and any pending load may still apply its result.
     */
    protected fun unbindMediaPreview(recycle: Boolean) {
        if (recycle) {
            preview?.setImageBitmap(null)
            previewUrl = null
            progressId++
        }
    }
}
