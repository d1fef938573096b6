/*
 * Drives the attachment preview block of the chat screen: a horizontal strip of picked attachments
 * and a large preview area for the focused one. The focused item is shown as an image, as a video
 * played by an ExoPlayer, or as a filename-and-size card. Adapter callbacks go to adapterListener,
 * which tells the delegate about count changes and then either hides the block or shows it again
 * by focusing the first item. The player is created in init and again on demand in previewVideo.
 * Its READY state swaps the thumbnail for the video surface, and hide or dismissVideoPlayer
 * release it.
 */
package com.pelmebex.talker.main.details.chat

import android.animation.Animator
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.animation.AccelerateInterpolator
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FilePreviewBlockBinding
import com.pelmebex.talker.databinding.FragmentChatBinding
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import ellevio.config
import ellevio.messenger.MsgKind
import ellevio.singletons.MediaPicker
import ellevio.utils.StartEndItemDecoration
import ellevio.utils.dpToPx
import ellevio.utils.formatFileSizeFloat
import ellevio.utils.getInputStreamSize
import ellevio.utils.uiHandler

class PreviewAttachmentFragment(
    fragmentView: FragmentChatBinding,
    private val delegate: AttachmentPreviewDelegate
) {
    /**
     * Binds to an already inflated file_preview view if one exists, and only otherwise inflates
     * the stub, so the stub is never inflated twice.
     */
    private val binding = FilePreviewBlockBinding
        .bind(fragmentView.root.findViewById<View>(R.id.file_preview) ?: fragmentView.filePreviewBlock.inflate())
    private var player: ExoPlayer? = null
    /**
     * Allows up to 10 gallery items, the same limit itemsMaxCount gives for media; if
     * delegate.onPicked is null the picked URIs are dropped.
     */
    private val mediaPicker = MediaPicker.pickMultipleFromGallery(
        delegate.fragment, 10
    ) { uris -> delegate.onPicked?.onSelectMedia(uris) }
    private val adapterListener = object : PreviewAttachmentAdapter.Listener {
        override fun onCountChange() {
            delegate.onAttachmentsChanged()
            // show() calls first(), which throws on an empty list, so it is reached only when
            // items remain.
            if (adapter.items.isEmpty()) hide()
            else show()
        }

        override fun onItemClick(item: AttachmentItem, preview: Bitmap?) {
            // Clicking the focused item again does nothing, so a playing video is not restarted
            // and show() keeps an unchanged focus as is.
            if (adapter.focusedAction == item) return
            adapter.focusedAction = item
            resetPreview()
            when (item.kind) {
                MsgKind.IMAGE -> previewImage(item.uri, preview)
                MsgKind.VIDEO -> previewVideo(item.uri, preview)
                else -> previewFile(item.uri, item.filename)
            }
            binding.previewFrame.isVisible = true
        }

        override fun onAddItemClick() {
            mediaPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
        }
    }
    private val adapter: PreviewAttachmentAdapter = PreviewAttachmentAdapter(adapterListener)
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // The early return skips the swap when the surface is already visible, for example
                // on a second READY after a seek.
                Player.STATE_READY -> uiHandler.post {
                    if (binding.previewVideo.videoSurfaceView?.isVisible == true) return@post
                    binding.previewVideo.videoSurfaceView?.isVisible = true
                    binding.previewVideo.isVisible = true
                    binding.preview.isGone = true
                    binding.loadingIndicator.isGone = true
                }
                // Ending rewinds to 0 and stops, so the same item can be prepared again from the
                // start.
                Player.STATE_ENDED -> uiHandler.post { stopVideo() }
            }
        }
    }

    val isEmpty get() = adapter.items.isEmpty()

    fun add(items: List<AttachmentItem>) {
        adapter.addMedia(items, false)
    }

    fun set(items: List<AttachmentItem>) {
        adapter.addMedia(items, replace = true)
    }

    fun clear() {
        adapter.clear()
    }

    val items get() = adapter.items
    val itemsMaxCount get() =
        adapter.items.firstOrNull()?.kind.let {
            if (it == MsgKind.IMAGE || it == MsgKind.VIDEO) {
                10
            } else {
                1
            }
        }

    fun show() {
        // With a limit of 1, as for a file attachment, the thumbnail strip is hidden.
        binding.list.isGone = itemsMaxCount <= 1
        adapterListener.onItemClick(adapter.items.first(), null)
        // The focused preview is filled either way, but the block only appears when the
        // useMessageComment server toggle is on.
        binding.root.isGone = !config.serverToggles.useMessageComment
    }

    fun hide() {
        // Slides down by twice its measured height while fading out. The end and cancel callbacks
        // both restore alpha and translation so the next show appears in place, and both clear the
        // image and release the player.
        binding.root.animate()
            .translationY(binding.root.measuredHeight * 2f)
            .alpha(0f)
            .setInterpolator(AccelerateInterpolator())
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    binding.root.isGone = true
                    binding.root.alpha = 1f
                    binding.root.translationY = 0f
                    binding.preview.setImageDrawable(null)
                    releaseVideoPlayer()
                }

                override fun onAnimationCancel(animation: Animator) {
                    binding.root.isGone = true
                    binding.root.alpha = 1f
                    binding.root.translationY = 0f
                    binding.preview.setImageDrawable(null)
                    releaseVideoPlayer()
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
    }

    fun dismissVideoPlayer() {
        stopVideo()
        releaseVideoPlayer()
    }

    init {
        binding.root.isGone = true
        binding.list.apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            val doc = LinearLayoutManager(context)
            doc.orientation = RecyclerView.HORIZONTAL
            doc.recycleChildrenOnDetach = true
            layoutManager = doc
            // A null item animator removes change animations when items are added, replaced or
            // cleared.
            itemAnimator = null
            addItemDecoration(
                StartEndItemDecoration(dpToPx(12), dpToPx(12))
            )
            adapter = this@PreviewAttachmentFragment.adapter
        }
        // Creates the player up front; after a release, previewVideo creates it again.
        initVideoPlayer()
    }

    private fun initVideoPlayer() {
        // Keeps the method idempotent, so repeated calls never stack a second player or listener.
        if (player != null) return
        player = ExoPlayer.Builder(binding.root.context)
            .setTrackSelector(DefaultTrackSelector(binding.root.context))
            .build()
            .apply {
                addListener(playerListener)
            }
        binding.previewVideo.player = player
        binding.previewVideo.findViewById<View>(R.id.exo_shutter)?.background = null
    }

    private fun releaseVideoPlayer() {
        binding.previewVideo.let {
            it.isInvisible = true
            // The view is detached from the player before the player is released.
            it.player = null
        }
        player?.apply {
            stop()
            removeListener(playerListener)
            release()
            player = null
        }
    }

    private fun stopVideo() {
        // Unlike releaseVideoPlayer, this keeps the player and its listener for reuse.
        player?.apply {
            playWhenReady = false
            seekTo(0)
            stop()
        }
    }

    /**
     * Hides every kind of preview and stops the video, so the views of the previous item never
     * show through.
     */
    private fun resetPreview() {
        binding.preview.isGone = true
        binding.preview.setImageDrawable(null)
        binding.previewVideo.isGone = true
        binding.loadingIndicator.isGone = true
        stopVideo()
        binding.file.isGone = true
    }

    private fun previewImage(uri: Uri, thumb: Bitmap?) {
        // The thumbnail, if any, shows at once as a placeholder until ImageLoader puts the full
        // image into the same view.
        binding.preview.setImageBitmap(thumb)
        ImageLoader.getInstance().displayImage(uri.toString(), ImageViewAware(binding.preview))
        binding.preview.isVisible = true
    }

    private fun previewVideo(uri: Uri, thumb: Bitmap?) {
        // Recreates the player if hide or dismissVideoPlayer released it.
        initVideoPlayer()
        binding.loadingIndicator.isVisible = true
        binding.preview.apply {
            setImageBitmap(thumb)
            isVisible = true
        }
        // The surface stays hidden until STATE_READY, so the thumbnail and spinner cover
        // buffering.
        binding.previewVideo.videoSurfaceView?.isGone = true
        player?.apply {
            val item = MediaItem.fromUri(uri)
            setMediaItem(item)
            prepare()
        }
    }

    private fun previewFile(uri: Uri, filename: String?) {
        binding.filename.setText(filename)
        // The size comes from the URI's input stream size and is formatted for display.
        binding.filesize.setText(uri.getInputStreamSize().formatFileSizeFloat())

        binding.file.isVisible = true
    }

}
