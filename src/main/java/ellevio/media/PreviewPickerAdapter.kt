/*
 * Backs a ViewPager that previews the items of a media cursor one page at a time. Each page is an
 * inner ViewHolder that shows an image in a zoomable PhotoView or plays a video through ExoPlayer,
 * with a check box for selection. The pager's instantiateItem, setPrimaryItem and destroyItem
 * calls drive each holder: bind on creation, activate and deactivate as the primary page changes,
 * and release on removal. One shared touch listener turns a vertical drag into a dismiss gesture
 * that fades the shared background and passes taps and zoom gestures on to the page view.
 * Selections live in the shared `selected` list, and control visibility depends on both the UI
 * visibility flag and the flag set by onTransitionStarted and onTransitionCompleted.
 */
package ellevio.media

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.OnClickListener
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.animation.DecelerateInterpolator
import android.widget.CheckedTextView

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import androidx.viewpager.widget.PagerAdapter

import com.github.chrisbanes.photoview.PhotoView
import com.pelmebex.talker.R
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener

import kotlin.math.max

import ellevio.singletons.MediaLoader
import ellevio.singletons.MediaLoaderCallback
import ellevio.singletons.MediaPicker
import ellevio.singletons.MediaPicker.MediaType.IMAGE
import ellevio.singletons.MediaPicker.MediaType.VIDEO

/**
 * A maxSelectedCount of 0 hides the check box on every page, and -1 lifts the selection limit.
 * backgroundDrawable is the shared backdrop whose alpha the drag gesture fades and restores.
 */
class PreviewPickerAdapter(
        context: Context,
        val maxSelectedCount: Int,
        val mediaType: MediaPicker.MediaType,
        val backgroundDrawable: ColorDrawable
) : PagerAdapter() {
    /**
     * Items are matched by uri, not by identity, so a page that is created again still shows its
     * checked state.
     */
    var selected: MutableList<MediaLoaderCallback.ItemData> = ArrayList()
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    private var dataSource: MediaLoaderCallback.MediaCursor? = null
    private val displayMetrics: DisplayMetrics = context.resources.displayMetrics
    /**
     * Holders are keyed by pager position. instantiateItem adds entries and destroyItem removes
     * them, so the control and memory sweeps reach the attached pages.
     */
    private val pages: MutableMap<Int, ViewHolder> = LinkedHashMap()
    /**
     * Stays false until onTransitionCompleted. While it is false, showControls keeps the check box
     * invisible and the time bar transparent.
     */
    private var transitionCompleted = false
    /**
     * Only the current page takes new insets at once. Other pages apply them in bind or activate.
     */
    var insets = Rect()
        set(value) {
            field = value
            currentViewHolder?.applyInsets()
        }
    var listener: Listener? = null
    private var isUiVisibile = true
    /**
     * Re-entrancy guard. Showing or hiding the player controller fires the controller visibility
     * listener, which calls setUiVisibility again.
     */
    private var isUiVisibilityUpdating = false
    internal var currentViewHolder: ViewHolder? = null

    // Vertical drag dismisses the preview; taps and zoom gestures are passed on to the page views.
    private val onTouchListener = object : View.OnTouchListener {
        // Pixel values are converted from dp with the display density. Over 2 dp of vertical
        // movement ends tap status, over 10 dp horizontally interrupts the gesture, 20 dp
        // vertically starts a drag, and release past 100 dp dismisses.
        private val tapThreshold = dpToPx(2f)
        private val tapThresholdX = dpToPx(10f)
        private val dragThreshold = dpToPx(20f)
        private val dismissThreshold = dpToPx(100f)
        private val dragFadeOutDistance = dpToPx(200f)
        // However far the drag goes, the background alpha never drops below half.
        private val dragFadeOutLimit = 0.5
        private var gestureStartX = 0f
        private var gestureStartY = 0f
        private var gestureDragStarted = false
        private var gestureIsTap = true
        private var gestureInterrupted = false

        private fun dpToPx(dp: Float): Float {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics)
        }

        override fun onTouch(view: View, ev: MotionEvent): Boolean {
            // With no current page, the event is consumed and nothing else happens.
            val holder = currentViewHolder ?: return true

            val scale = if (view is PhotoView) {
                view.scale
            } else {
                1f
            }

            // While the gesture still counts as a tap, a horizontal move past 10 dp, a zoomed
            // image or a second finger marks it interrupted. Image events then go straight to the
            // PhotoView attacher so pinch and pan work, and video events are consumed.
            if (gestureIsTap) {
                val dx = if (ev.actionMasked == MotionEvent.ACTION_MOVE) {
                    Math.abs(ev.x - gestureStartX)
                } else {
                    0f
                }

                if (dx > tapThresholdX || scale > 1 || ev.pointerCount > 1) {
                    gestureInterrupted = true
                    return if (view == holder.imageView) holder.imageView.getAttacher().onTouch(view, ev) else true
                }
            }

            when (ev.actionMasked) {
                // A new gesture resets all state, including ignorePendingTap, so a plain tap can
                // toggle the UI again.
                MotionEvent.ACTION_DOWN -> {
                    gestureStartX = ev.x
                    gestureStartY = ev.y
                    gestureDragStarted = false
                    gestureIsTap = true
                    gestureInterrupted = false
                    holder.ignorePendingTap = false
                }

                MotionEvent.ACTION_MOVE -> if (!gestureInterrupted) {
                    // ev.y is in the view's own coordinates, which shift with the translation, so
                    // adding translationY back gives movement in the parent. Example: start 100,
                    // translation 30, ev.y 120 gives dy = 50.
                    val dy = ev.y + view.translationY - gestureStartY
                    // Below 20 dp the distance counts as zero, so small jitter neither starts a
                    // drag nor fades anything.
                    val distance = Math.abs(dy).let {
                        if (it < dragThreshold) {
                            0.0
                        } else {
                            it.toDouble()
                        }
                    }

                    // The first real drag sets ignorePendingTap. The PhotoView tap that the
                    // release may still report then does not toggle the UI.
                    if (!gestureDragStarted && distance > 0) {
                        gestureDragStarted = true
                        holder.ignorePendingTap = true
                        hideControls()
                    }

                    if (gestureIsTap && Math.abs(dy) > tapThreshold) {
                        gestureIsTap = false
                    }

                    view.translationY = dy

                    // Fading starts at the drag threshold. At density 1 with dy 70, fade is 50 and
                    // alpha is 1 - 50/200 = 0.75. At dy 120, alpha reaches 0.5 and is clamped
                    // there beyond that.
                    val fadeOutDistance = if (distance > 0) (distance - dragThreshold) else distance
                    val alpha = max(1.0 - fadeOutDistance / dragFadeOutDistance, dragFadeOutLimit).toFloat()
                    backgroundDrawable.setAlpha((255 * alpha).toInt())
                    holder.loadingIndicator.alpha = alpha
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val interpolator = DecelerateInterpolator()

                    // A cancelled gesture counts as interrupted, so it can snap back but never
                    // dismiss.
                    if (ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                        gestureInterrupted = true
                    }

                    val dy = Math.abs(ev.y + view.translationY - gestureStartY)
                    // Dismissal returns before the snap-back animation, so the page stays where it
                    // was dragged.
                    if (dy > dismissThreshold && !gestureInterrupted) {
                        listener?.onDismiss()
                        return true
                    }

                    // Controls come back only after a drag. A plain tap leaves visibility to the
                    // tap listener's toggle.
                    if (!gestureIsTap || dy > tapThreshold) {
                        showControls()
                    }

                    // The page, the background alpha and the loading indicator all return to rest
                    // over the same 200 ms deceleration.
                    view.animate()
                            .translationX(0f)
                            .translationY(0f)
                            .alpha(1f)
                            .setInterpolator(interpolator)
                            .setDuration(200)
                            .start()

                    // ObjectAnimator drives ColorDrawable.setAlpha through the "alpha" property
                    // name.
                    ObjectAnimator.ofInt(backgroundDrawable, "alpha", 255).apply {
                        setDuration(200)
                        setInterpolator(interpolator)
                    }.start()

                    holder.loadingIndicator.animate()
                            .alpha(1f)
                            .setInterpolator(interpolator)
                            .setDuration(200)
                            .start()

                    // Tap status is restored before the return below, so ACTION_UP is still
                    // forwarded to the page view and PhotoView can finish its tap detection.
                    gestureIsTap = true
                }
            }

            // Only gestures still in tap status reach the page view. During a drag, events are
            // consumed here so the image does not pan.
            return if (gestureIsTap && view == holder.imageView) {
                holder.imageView.attacher.onTouch(view, ev)
            } else if (gestureIsTap && view == holder.videoPlayer) {
                holder.videoPlayer.onTouchEvent(ev)
            } else {
                true
            }
        }
    }

    private val selectionNotAvailable: Boolean
        get() = maxSelectedCount == 0

    val currentItem: MediaLoaderCallback.ItemData?
        get() = currentViewHolder?.data

    /**
     * Works only when the cursor actually changes. A null cursor also stops, releases and forgets
     * every attached page, and clears the current page.
     */
    fun setData(data: MediaLoaderCallback.MediaCursor?) {
        if (dataSource != data) {
            dataSource = data
            notifyDataSetChanged()

            if (dataSource == null) {
                currentViewHolder?.deactivate()
                currentViewHolder = null
                pages.values.forEach { it.reclaimMemory() }
                pages.clear()
            }
        }
    }

    /**
     * Controls stay hidden and the UI is reported hidden until onTransitionCompleted shows them
     * again.
     */
    fun onTransitionStarted() {
        transitionCompleted = false
        hideControls()
        listener?.onSetUiVisibility(false)
    }

    fun onTransitionCompleted() {
        transitionCompleted = true
        showControls()
    }

    /**
     * Only the current page can be playing, because deactivate stops every other page's player.
     */
    fun onPause() {
        currentViewHolder?.videoPlayer?.player?.playWhenReady = false
    }

    override fun getCount(): Int {
        return dataSource?.size ?: 0
    }

    /**
     * The holder itself is the page key, and isViewFromObject matches it to its view. At bind time
     * the holder is not yet current, so video loading waits for activate, and under memory
     * pressure so does image loading.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = layoutInflater.inflate(R.layout.mediapicker_preview_picker_page, container, false)
        val holder = ViewHolder(view)
        val data = getData(position)

        if (data != null) {
            holder.bind(data)
        }

        container.addView(holder.view)
        pages[position] = holder

        return holder
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return obj is ViewHolder && obj.view == view
    }

    /**
     * Clears the current reference before stopping and releasing, so later calls never reach a
     * released holder.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val holder = obj as ViewHolder

        if (currentViewHolder == holder) {
            currentViewHolder = null
        }

        holder.deactivate()
        holder.reclaimMemory()
        container.removeView(holder.view)
        pages.remove(position)
    }

    /**
     * The pager calls this repeatedly for the same page. Only a real change deactivates the old
     * holder and activates the new one.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        val previous = currentViewHolder
        currentViewHolder = if (obj is ViewHolder) obj else null

        if (currentViewHolder != previous) {
            previous?.deactivate()
            currentViewHolder?.activate()
        }
    }

    /**
     * Frees every attached page except the visible one. The out-of-memory retry in bindImage calls
     * it.
     */
    internal fun reclaimMemory() {
        pages.values.forEach { if (it != currentViewHolder) it.reclaimMemory() }
    }

    private fun getData(position: Int): MediaLoaderCallback.ItemData? {
        return dataSource?.get(position)
    }

    private fun isSelected(data: MediaLoaderCallback.ItemData): Boolean {
        return selected.firstOrNull { it.uri == data.uri } != null
    }

    /**
     * hidden is stored inverted in isUiVisibile, which updateVisibility reads when a video binds.
     */
    fun setUiVisibility(hidden: Boolean) {
        if (isUiVisibilityUpdating) return
        isUiVisibile = !hidden
        isUiVisibilityUpdating = true
        try {
            listener?.onSetUiVisibility(hidden)
            if (hidden) hideControls() else showControls()
        } finally {
            isUiVisibilityUpdating = false
        }
    }

    private fun hideControls() {
        pages.values.forEach { it.hideControls() }
    }

    private fun showControls() {
        pages.values.forEach { it.showControls() }
    }

    interface Listener {
        fun onSelectionUpdated(count: Int)

        fun onSetUiVisibility(hidden: Boolean)

        fun onToggleUiVisibility()

        fun onDismiss()
    }

    /**
     * Holds one page's views and player and registers itself as the check box click handler.
     */
    internal inner class ViewHolder internal constructor(val view: View) : OnClickListener {
        var data: MediaLoaderCallback.ItemData? = null
        val imageView: PhotoView = view.findViewById(R.id.imageView)
        val loadingIndicator: View = view.findViewById(R.id.loadingIndicator)
        val checkView: CheckedTextView = view.findViewById(R.id.check)
        val videoPlayer: PlayerView = view.findViewById(R.id.videoPlayer)
        val videoTimebar: View = view.findViewById(R.id.exo_time_bar)
        /**
         * Set when a drag starts and consumed by the next tap callback, so the tap that ends a
         * drag does not also toggle the UI.
         */
        var ignorePendingTap = false
        private var player: ExoPlayer? = null
        /**
         * The uri that is loaded or loading. It skips a repeated load of the same media and is
         * cleared on cancel, failure or reclaim so the next bind or activate loads again.
         */
        var boundUri: String? = null
        /**
         * Allows at most one out-of-memory retry for this holder.
         */
        var retryingOnMemoryFail = false

        /**
         * INVISIBLE keeps the check box's layout space, while GONE is used only when selection is
         * disabled. The image stays hidden whenever the video player is shown.
         */
        fun hideControls() {
            checkView.visibility = ( if (selectionNotAvailable) GONE else INVISIBLE )
            videoPlayer.hideController()
            videoTimebar.alpha = 0f
            if (videoPlayer.visibility == VISIBLE) {
                imageView.visibility = INVISIBLE
            }
        }

        fun showControls() {
            checkView.visibility =
                    ( if (selectionNotAvailable) GONE else ( if (transitionCompleted) VISIBLE else INVISIBLE ) )
            videoTimebar.alpha = if (transitionCompleted) 1f else 0f
            videoPlayer.showController()
            if (videoPlayer.visibility == VISIBLE) {
                imageView.visibility = INVISIBLE
            }
        }

        private fun updateVisibility() {

            if (isUiVisibile) {
                showControls()
            } else {
                hideControls()
            }
        }

        /**
         * The check box sits offset from the top-right corner by the insets plus the padding
         * dimensions. The time bar takes the side insets, and its inner bar takes the bottom inset
         * when that view exists.
         */
        fun applyInsets() {
            for (view in listOf(checkView)) {
                val params = view.layoutParams as MarginLayoutParams
                params.setMargins(
                        0,
                        insets.top + this.view.resources.getDimensionPixelOffset(R.dimen.mediapicker_preview_check_padding_top),
                        insets.right + this.view.resources.getDimensionPixelOffset(R.dimen.mediapicker_preview_check_padding_right),
                        0
                )
                view.layoutParams = params
            }

            for (view in listOf(videoTimebar)) {
                val params = view.layoutParams as MarginLayoutParams
                params.setMargins(insets.left, 0, insets.right, 0)
                view.layoutParams = params
            }

            for (view in listOf(videoTimebar.findViewById<View>(R.id.exo_time_bar_inner))) {
                if (view != null) {
                    val params = view.layoutParams as MarginLayoutParams
                    params.setMargins(0, 0, 0, insets.bottom)
                    view.layoutParams = params
                }
            }
        }

        init {
            checkView.visibility = if (selectionNotAvailable) GONE else VISIBLE
            checkView.setOnClickListener(this)

            imageView.setOnPhotoTapListener { _, _, _ -> toggleUiVisibility() }
            imageView.setOnOutsidePhotoTapListener { toggleUiVisibility() }

            // Only the current page maps its controller state to UI visibility. A hidden
            // controller means hidden UI.
            videoPlayer.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
                if (this == currentViewHolder) {
                    setUiVisibility(visibility == GONE)
                }
            })
        }

        /**
         * The limit blocks only additions. With a maximum of 3 and 3 items selected, tapping an
         * unselected page does nothing, but a selected one can still be removed.
         */
        override fun onClick(v: View) {
            val data = this.data ?: return
            val item = selected.firstOrNull { it.uri == data.uri }
            val idx = item != null

            if (!idx && maxSelectedCount != -1 && selected.size >= maxSelectedCount) {
                return
            }

            if (idx) {
                selected.remove(item)
            } else {
                selected.add(data)
            }

            setChecked(!idx)
            listener?.onSelectionUpdated(selected.size)
        }

        fun bind(item: MediaLoaderCallback.ItemData) {
            data = item

            // The shared touch listener goes only on the view that matches the media type, and the
            // other view gets none.
            imageView.setOnTouchListener(if (mediaType == VIDEO) null else onTouchListener)
            videoPlayer.setOnTouchListener(if (mediaType == VIDEO) onTouchListener else null)
            setChecked(isSelected(item))

            when (mediaType) {
                IMAGE -> {
                    // Off-screen pages skip loading when less than 5 MB of heap is left
                    if (!(Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() <= 5 * 1024 * 1024 &&
                                    currentViewHolder != this)) {
                        bindImage(item.uri.toString())
                    }
                }

                VIDEO -> {
                    // Video is prepared only for the current page. Other pages get their player in
                    // activate.
                    if (this == currentViewHolder) {
                        bindVideo()
                    }
                }
            }

            applyInsets()
        }

        /**
         * Re-applies insets because they may have changed while the page was off-screen, then
         * loads its media. bindImage and bindVideo return early if the same uri is already bound.
         */
        fun activate() {
            applyInsets()

            val uri = data?.uri?.toString()

            if (uri != null) {
                when (mediaType) {
                    IMAGE -> bindImage(uri)

                    VIDEO -> bindVideo()
                }
            }
        }

        /**
         * Pauses and rewinds but keeps the player, so returning to the page does not rebuild it.
         */
        fun deactivate() {
            stopVideo()
        }

        /**
         * boundUri is cleared so the next bind or activate reloads the image and player released
         * here.
         */
        fun reclaimMemory() {
            boundUri = null
            MediaLoader.cancel(imageView)
            imageView.setImageDrawable(null)
            releaseVideoPlayer()
        }

        private fun toggleUiVisibility() {
            if (!ignorePendingTap) {
                listener?.onToggleUiVisibility()
            }
            ignorePendingTap = false
        }

        private fun setChecked(checked: Boolean) {
            checkView.isChecked = checked
        }

        /**
         * A repeated request for the uri already bound or loading is ignored.
         */
        internal fun bindImage(imageUri: String) {
            if (boundUri == imageUri) {
                return
            }

            boundUri = imageUri

            MediaLoader.displayMediaImage(
                imageUri,
                imageView,
                object : ImageLoadingListener {
                    override fun onLoadingStarted(uri: String?, view: View?) {
                        loadingIndicator.visibility = VISIBLE
                        hideControls()
                    }

                    override fun onLoadingComplete(uri: String?, view: View?, loadedImage: Bitmap?) {
                        loadingIndicator.visibility = GONE
                        showControls()
                    }

                    // The uri is cleared only if it still matches, so cancelling an older load
                    // does not wipe a newer one.
                    override fun onLoadingCancelled(uri: String?, view: View?) {
                        if (boundUri == uri) {
                            boundUri = null
                        }
                    }

                    override fun onLoadingFailed(uri: String?, view: View?, failReason: FailReason) {
                        // The retry happens once, only for an out-of-memory failure on the visible
                        // page that is still bound to this uri. Other pages are freed first, then
                        // the same uri is loaded again.
                        if (failReason.type == FailReason.FailType.OUT_OF_MEMORY && !retryingOnMemoryFail && currentViewHolder == this@ViewHolder && uri != null && boundUri == uri) {
                            retryingOnMemoryFail = true
                            this@PreviewPickerAdapter.reclaimMemory()
                            boundUri = null
                            bindImage(uri)
                        } else {
                            if (boundUri == uri) {
                                boundUri = null
                            }
                        }
                    }
                }
            )
        }

        /**
         * Idempotent, so one player is kept per holder until releaseVideoPlayer.
         */
        private fun initVideoPlayer() {
            if (player != null) {
                return
            }

            player = ExoPlayer.Builder(view.context).setTrackSelector(
                DefaultTrackSelector(view.context)
            ).build().also {
                it.addListener(playerListener)
            }
        }

        /**
         * Detaches the player from the view before stopping, unregistering and releasing it, and
         * nulls it so initVideoPlayer builds a fresh one.
         */
        private fun releaseVideoPlayer() {
            videoPlayer.player = null

            player?.apply {
                stop()
                removeListener(playerListener)
                release()
                player = null
            }
        }

        private val playerListener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    // Posted to the view's queue so the stop and rewind run after the
                    // end-of-playback callback has returned.
                    view.post {
                        stopVideo()
                    }
                }
            }
        }

        fun stopVideo() {
            player?.playWhenReady = false
            player?.seekTo(0)
        }

        /**
         * For a uri that is already bound, only control visibility is refreshed. Otherwise a new
         * progressive source is set and prepared on the holder's player.
         */
        private fun bindVideo() {
            val data = this.data ?: return
            val uri = data.uri.toString()

            if (boundUri == uri) {
                updateVisibility()
                return
            }

            boundUri = uri
            val userAgent = "ellevio.video - ${Build.MANUFACTURER} ${Build.MODEL} @ ${Build.VERSION.RELEASE}; api-2"

            initVideoPlayer()

            videoPlayer.player = player

            // DefaultDataSource serves local and content URIs itself and uses the HTTP factory,
            // with this user agent, for network URIs.
            val dataSourceFactory = DefaultDataSource.Factory(view.context,
                    DefaultHttpDataSource.Factory().setUserAgent(userAgent)
            )

            val videoSource = ProgressiveMediaSource.Factory(
                    dataSourceFactory
            ).createMediaSource(MediaItem.Builder().setUri(data.uri).build())

            player?.setMediaSource(videoSource)
            player?.prepare()

            // The video view replaces the image and loading indicator, and updateVisibility then
            // applies the current UI state to the new controls.
            videoPlayer.visibility = VISIBLE
            imageView.visibility = GONE
            loadingIndicator.visibility = GONE
            updateVisibility()
        }
    }
}
