/*
 * Runs a full-screen, swipeable media viewer on a ViewPager. Each page is a ViewHolder that shows
 * a blurred preview first, then either a full-size image through MediaLoader or an ExoPlayer
 * video, with a progress ring while the file downloads. Items come from the PhotoViewerDataSource
 * passed to setData, and its listener callbacks rebind pages, refresh the pager and scroll back to
 * the current item, which is tracked by sid or localId rather than by index. setPrimaryItem makes
 * a page current, activates it after a delay, schedules a full-image fetch and asks for more items
 * near either end of the list. One shared touch listener turns vertical drags into
 * swipe-to-dismiss with a fading background, and UI visibility flows between the video controllers
 * and the external Listener.
 */
package ellevio.media

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.github.chrisbanes.photoview.PhotoView
import com.pelmebex.talker.R
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import ellevio.media.utils.blur
import ellevio.singletons.MediaLoader
import ellevio.ui.elements.CircularProgressButton
import ellevio.utils.async
import ellevio.utils.uiThread

/**
 * backgroundDrawable is the viewer background whose alpha the drag gesture fades and restores.
 * context is only used during construction, for the inflater and the display metrics.
 */
class PhotoViewerAdapter(context: Context, val viewPager: ViewPager, val toolbar: View, val backgroundDrawable: ColorDrawable) : PagerAdapter() {
    /**
     * Set by onTransitionCompleted. Until then, showControls keeps the time bar transparent and
     * activate posts its task with no delay.
     */
    private var transitionCompleted = false
    /**
     * Together with currentItemLocalId, this identifies the current item across list changes. A
     * match on either sid or localId counts.
     */
    private var currentItemId: Long? = null
    private var currentItemLocalId: String? = null
    private var dataSource: PhotoViewerDataSource? = null
    /**
     * Remembers whether the last seen list was non-empty, so going from populated to empty
     * dismisses the viewer. A null list counts as populated.
     */
    private var dataSourceHasItems = false
    /**
     * Raised while a data refresh and its re-scroll run, so the setPrimaryItem calls they cause
     * don't deactivate pages, reset timers or trigger fetches.
     */
    private var dontTrackPrimaryItem = false
    /**
     * Reentrancy guard: showing or hiding controllers fires their visibility listener, which calls
     * setUiVisibility again.
     */
    private var isUiVisibilityUpdating = false
    internal var currentViewHolder: ViewHolder? = null
    var listener: Listener? = null
    var insets = Rect()
        set(value) {
            field = value
            // Only the current page is updated here; other pages pick up the insets when bind
            // calls applyInsets.
            currentViewHolder?.applyInsets()
        }

    private val layoutInflater = LayoutInflater.from(context)
    private val displayMetrics = context.resources.displayMetrics
    /**
     * Maps adapter position to the live ViewHolder. Entries are re-keyed in getItemPosition and
     * dropped in destroyItem, so callbacks can find a page by the item's index.
     */
    private val pages = mutableMapOf<Int, ViewHolder>()
    internal val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Posted 700 ms after the current page changes and cancelled on each change, so quickly
     * swiping past pages doesn't fetch each one. It fetches only if the page current at run time
     * still has no image.
     */
    private val loadPrimaryPhoto = Runnable {
        val viewHolder = currentViewHolder ?: return@Runnable
        val item = viewHolder.item ?: return@Runnable
        if (item.image == null)
            dataSource?.fetchImage(item)
    }

    /**
     * Installed on the data source by setData and detached when another source replaces it.
     */
    private val dataSourceListener = object : PhotoViewerDataSource.Listener {
        override fun onDataSourceItemChanged(index: Int) {
            val viewHolder = pages[index]
            val item = dataSource?.items?.get(index)
            // Positions with no instantiated page are ignored; such pages get bound when
            // instantiateItem creates them.
            if (viewHolder == null || item == null) return
            viewHolder.bind(item)
        }

        override fun onDataSourceItemsChanged() {
            val items = dataSource?.items
            // Example: a list shrinking from 5 items to 0 calls onDismiss once. A source that was
            // already empty when set doesn't dismiss, because dataSourceHasItems starts out false.
            val dataSourceEmpty = items != null && items.isEmpty()
            val dataSourceIsPopulated = !dataSourceEmpty
            if (dataSourceEmpty && dataSourceHasItems) listener?.onDismiss()
            dataSourceHasItems = dataSourceIsPopulated

            // The flag covers both the refresh and the scroll, so the pager lands on the item
            // matched by id rather than on whatever now sits at the old index.
            dontTrackPrimaryItem = true
            notifyDataSetChanged()
            scrollToCurrentItem()
            dontTrackPrimaryItem = false
        }

        override fun onDataSourceLoadingProgress(item: PhotoViewerItem, progress: Float) {
            // check if adapter still have data
            val items = dataSource?.items ?: return
            // Matched by sid or localId, because the reported item can be a different instance
            // from the one in the list.
            val index = items.indexOfFirst { it.sid?.equals(item.sid) == true || it.localId?.equals(item.localId) == true }
            if (index == -1) return

            val viewHolder = pages[index] ?: return

            // A completed item gets a full bind so its downloaded image or video appears;
            // otherwise only the ring is updated.
            if (item.completed) viewHolder.bind(item)
            else {
                viewHolder.bindProgress(item)
            }
        }
    }

    companion object {
        /**
         * When the primary position is within this many items of either end, checkNeedMore
         * requests another FETCH_PAGE_SIZE items.
         */
        private const val THRESHOLD = 3
        private const val FETCH_PAGE_SIZE = 30
        /**
         * Images larger than this show their preview while the full image loads.
         */
        private const val BIG_FILE_SIZE = 3L * 1024L * 1024L
        /**
         * If heap headroom (maxMemory minus totalMemory) is at or below this, only the current
         * item loads its full image.
         */
        private const val LOW_MEMORY_SIZE = 5L * 1024L * 1024L
        /**
         * Activation delay used after the enter transition has finished; before that, pages
         * activate immediately.
         */
        private const val LOAD_VIDEO_DELAY = 200L
        /**
         * Delay before the loading ring appears. Hiding is immediate, so fast loads never flash
         * the ring.
         */
        private const val VISIBILITY_DELAY = 400L
        private val TAG = PhotoViewerAdapter::class.java.simpleName
    }

    private var isUiVisibile = true
    val currentItem: PhotoViewerItem?
        get() = dataSource?.items?.firstOrNull { it.sid?.equals(currentItemId) == true || it.localId?.equals(currentItemLocalId) == true }

    /**
     * bind attaches this listener to the image view of photo pages and to the player view of video
     * pages. Its fields carry state across the events of one gesture.
     */
    private val onTouchListener: View.OnTouchListener = object : View.OnTouchListener {
        private var gestureDragStarted = false
        private var gestureInterrupted = false
        private var gestureIsTap = true
        private var gestureStartX = 0f
        private var gestureStartY = 0f
        // The dp thresholds are converted to pixels once, using the adapter's display metrics.
        private val tapThreshold = dpToPx(2f)
        private val tapThresholdX = dpToPx(2f)
        private val dragThreshold = dpToPx(20f)
        private val dismissThreshold = dpToPx(100f)
        private val dragFadeOutDistance = dpToPx(200f)
        // Lower bound of the fade factor, so a drag never takes the background below half opacity.
        private val dragFadeOutLimit = .5

        private fun dpToPx(value: Float) =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, displayMetrics)

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // With no current page, events are consumed and nothing moves.
            val viewHolder = currentViewHolder ?: return true
            val scale = if (v is PhotoView) v.scale else 1f
            // dX is measured only during moves of a gesture that still counts as a tap.
            val dX = if (gestureIsTap && event.actionMasked == MotionEvent.ACTION_MOVE) {
                abs(event.x - gestureStartX)
            } else 0f
            // Horizontal movement past tapThresholdX, a zoomed image or multitouch marks the
            // gesture as interrupted. It then goes to PhotoView's attacher for zoom and pan, or is
            // consumed on a video page, and it can no longer dismiss on release.
            if (gestureIsTap && (dX > tapThresholdX || scale > 1f || event.pointerCount > 1)) {
                gestureInterrupted = true
                return if (v == viewHolder.imageView) viewHolder.imageView.attacher.onTouch(v, event) else true
            }
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    gestureStartX = event.x
                    gestureStartY = event.y
                    gestureDragStarted = false
                    gestureIsTap = true
                    gestureInterrupted = false
                    // A new gesture clears tap suppression, so taps on the photo toggle the UI
                    // again.
                    viewHolder.ignorePendingTap = false
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    val interpolator = DecelerateInterpolator()
                    // A cancelled gesture snaps back but never dismisses.
                    if (event.actionMasked == MotionEvent.ACTION_CANCEL) gestureInterrupted = true

                    // Event coordinates are relative to the moved view, so adding translationY
                    // gives the finger's travel from the start point. Example: a finger 150 px
                    // below its start on a view translated by 150 px reports y near the start, and
                    // the sum restores the 150.
                    val distance = abs(event.y + v.translationY - gestureStartY)
                    // Past 100 dp, the viewer is dismissed without the snap-back animation.
                    if (distance > dismissThreshold && !gestureInterrupted) {
                        listener?.onDismiss()
                        return true
                    }
                    // Controls come back after a drag. A plain tap is left to the tap listeners,
                    // which toggle the UI instead.
                    if (!gestureIsTap || distance > tapThreshold) showControls()

                    v.animate()
                        .translationX(0f)
                        .translationY(0f)
                        .alpha(1f)
                        .setInterpolator(interpolator)
                        .setDuration(300)
                        .start()

                    // Animates the ColorDrawable's alpha property back to fully opaque, 255.
                    val alphaAnimation = ObjectAnimator.ofInt(backgroundDrawable, "alpha", 255).setDuration(300)
                    alphaAnimation.interpolator = interpolator
                    alphaAnimation.start()

                    viewHolder.loadingIndicator.animate()
                        .alpha(1f)
                        .setInterpolator(interpolator)
                        .setDuration(300)
                        .start()

                    gestureIsTap = true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!gestureInterrupted) {
                        val scrollY = event.y + v.translationY - gestureStartY
                        var absDistance = abs(scrollY)
                        // Dead zone: vertical travel under dragThreshold counts as zero, so jitter
                        // neither starts a drag nor fades the background.
                        if (absDistance < dragThreshold) absDistance = 0f
                        // The first move past 20 dp starts the drag. The tap on release is
                        // suppressed so it won't toggle the UI, and the video controls hide.
                        if (!gestureDragStarted && absDistance > 0) {
                            gestureDragStarted = true
                            viewHolder.ignorePendingTap = true
                            hideControls()
                        }
                        if (gestureIsTap && abs(scrollY) > tapThreshold) {
                            gestureIsTap = false
                        }

                        // The view follows the finger even inside the dead zone.
                        v.translationY = scrollY

                        // Worked example at a density of 1 (drag threshold 20 px, fade distance
                        // 200 px): a 60 px drag gives 1 - 40/200 = 0.8, so alpha is 204. A 120 px
                        // drag gives 0.5, so alpha is 127. Longer drags stay at the 0.5 floor.
                        val alpha = max(
                            1.0 - ((if (absDistance > 0) absDistance - dragThreshold else 0f) / dragFadeOutDistance),
                            dragFadeOutLimit
                        ).toFloat()
                        backgroundDrawable.alpha = (255 * alpha).toInt()
                        viewHolder.loadingIndicator.alpha = alpha
                    }
                }
            }
            // While the gesture is still tap-like, events pass on so photo taps, zoom and
            // controller toggles keep working. During a drag they are consumed here.
            return if (gestureIsTap && v == viewHolder.imageView)
                viewHolder.imageView.attacher.onTouch(v, event)
            else if (gestureIsTap && v == viewHolder.videoPlayer)
                viewHolder.videoPlayer.onTouchEvent(event)
            else true
        }
    }

    /**
     * A single thread runs blur jobs one at a time, in order, off the main thread.
     */
    private val blurQueue = Executors.newSingleThreadExecutor()

    fun setData(
        data: PhotoViewerDataSource?,
        currentId: Long?,
        currentLocalId: String?
    ) {
        // Passing the same source again does nothing, even if the ids differ.
        if (dataSource != data) {
            dataSource?.listener = null
            dataSource = data
            data?.listener = dataSourceListener
            // A source whose list is null counts as having items here.
            dataSourceHasItems = dataSource?.items?.isEmpty() != true
            currentItemId = currentId
            currentItemLocalId = currentLocalId
            notifyDataSetChanged()
            // An uninitialized source is scrolled later, by the scrollToCurrentItem call in
            // onDataSourceItemsChanged.
            if (data?.initialized == true) scrollToCurrentItem()

            // viewer just turned off
            if (dataSource == null) {
                // Runs after the pager has been told the count is zero. The current page's player
                // is released and the position map is forgotten.
                currentViewHolder?.unbind()
                currentViewHolder = null
                pages.clear()
            }
        }
    }

    fun onTransitionStarted() {
        transitionCompleted = false
        // Video controls stay hidden and the host hides its UI while the enter animation plays.
        hideControls()
        listener?.onSetUiVisibility(false)
    }

    fun onTransitionCompleted() {
        transitionCompleted = true
        // startVideo either plays an attached player or flags autoplay for when bindVideo attaches
        // one.
        currentViewHolder?.startVideo()
        showControls()
    }

    fun onPause() {
        // Pauses only the current page's attached player and keeps its position.
        currentViewHolder?.videoPlayer?.player?.playWhenReady = false
    }

    override fun getCount(): Int = dataSource?.items?.size ?: 0

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Every page inflates the same layout, which holds both the photo view and the player. The
        // item decides which one is used.
        val view = layoutInflater.inflate(R.layout.media_video_player_page, container, false)
        val viewHolder = ViewHolder(view)
        dataSource?.items?.get(position)?.let { viewHolder.bind(it) }
        container.addView(viewHolder.view)
        // Registered so data source callbacks can reach this page by index.
        pages[position] = viewHolder

        return viewHolder
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return (obj as? ViewHolder)?.view == view
    }

    override fun getItemPosition(obj: Any): Int {
        val viewHolder = obj as? ViewHolder
        viewHolder ?: return POSITION_NONE
        // Relies on PhotoViewerItem equality. Returning POSITION_NONE makes the pager destroy the
        // page; otherwise the page moves to the item's new index.
        val index = dataSource?.items?.indexOf(viewHolder.item) ?: -1
        // Keep `pages` keyed by the item's current position after inserts or removals.
        if (index != -1 && pages[index] !== viewHolder) {
            // Drops the holder's old key before storing it under its current index.
            pages.values.remove(viewHolder)
            pages[index] = viewHolder
        }
        return if (index != -1) index else POSITION_NONE
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val viewHolder = obj as ViewHolder
        if (currentViewHolder == viewHolder) currentViewHolder = null
        // unbind releases the player and resets the ids that late loader callbacks are compared
        // against.
        viewHolder.unbind()
        container.removeView(viewHolder.view)
        pages.values.remove(viewHolder)
    }

    /**
     * The pager calls this repeatedly, even for an unchanged page. The id check below keeps repeat
     * calls to updating currentViewHolder only.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        if (dontTrackPrimaryItem) return
        val previousViewHolder = currentViewHolder
        val oldSid = previousViewHolder?.item?.sid
        val oldLocalId = previousViewHolder?.item?.localId

        val viewHolder = obj as? ViewHolder
        currentViewHolder = viewHolder
        if (viewHolder?.item?.sid?.equals(oldSid) == true || viewHolder?.item?.localId?.equals(oldLocalId) == true) return

        // Cancels the previous page's pending activation and pauses and rewinds its video.
        previousViewHolder?.deactivate()
        uiHandler.removeCallbacks(loadPrimaryPhoto)
        uiHandler.postDelayed(loadPrimaryPhoto, 700)

        val allItems = dataSource?.items ?: emptyList()
        // Guards against a position beyond a list that has just shrunk.
        val item = if (position < allItems.size) {
            dataSource?.items?.get(position)?.also {
                currentItemId = it.sid
                currentItemLocalId = it.localId
            }
        } else null

        if (item != null) listener?.onItemChanged(item, position, allItems.size)

        currentViewHolder?.activate()
        checkNeedMore(position)
    }

    /**
     * Example with 40 items: positions 0–2 request older items, positions 38–39 (above 37) request
     * newer ones, and 3–37 request nothing. Older items win when both conditions hold.
     */
    private fun checkNeedMore(position: Int) {
        if (position < THRESHOLD) {
            dataSource?.fetchMoreItems(FETCH_PAGE_SIZE, olderItems = true)
        } else if (position > count - THRESHOLD) {
            dataSource?.fetchMoreItems(FETCH_PAGE_SIZE, olderItems = false)
        }
    }

    /**
     * Frees the image and player of every page except the one showing the current item. Used
     * before retrying an out-of-memory load.
     */
    private fun reclaimMemory() {
        pages.values.forEach { viewHolder ->
            val item = viewHolder.item
            if (item == null
                || !(
                    item.sid?.equals(currentItemId) == true
                        || item.localId?.equals(currentItemLocalId) == true
                    )
            ) {
                viewHolder.reclaimMemory()
            }
        }
    }

    private fun scrollToCurrentItem() {
        val items = dataSource?.items ?: return
        var isInitialScroll = false
        // When the tracked ids are missing, the pager's own position is clamped into range and
        // that item becomes current. Example: pager at 7 with 5 items gives index 4.
        val index = items.indexOfFirst {
            it.sid?.equals(currentItemId) == true || it.localId?.equals(currentItemLocalId) == true
        }.let {
            if (it == -1) {
                isInitialScroll = true
                when { // initial spot
                    viewPager.currentItem < 0 -> 0
                    viewPager.currentItem >= items.size -> items.size - 1
                    else -> viewPager.currentItem
                }.coerceAtMost(items.size - 1)
            } else it
        }
        if (index == -1) return

        val item = items[index]
        if (isInitialScroll) {
            currentItemId = item.sid
            currentItemLocalId = item.localId
        }
        // Jumps without animation, and the listener is told even when the item didn't change.
        viewPager.setCurrentItem(index, false)
        listener?.onItemChanged(item, index, items.size)
    }

    fun setUiVisibility(isGone: Boolean) {
        // Nested calls from the controller visibility listener return here, so a hide or show
        // isn't echoed back.
        if (isUiVisibilityUpdating) return
        isUiVisibile = !isGone
        isUiVisibilityUpdating = true
        try {
            // The host hears about the change before the video controls on every page follow it.
            listener?.onSetUiVisibility(isGone)
            if (isGone) hideControls()
            else showControls()
        } finally {
            isUiVisibilityUpdating = false
        }
    }

    private fun hideControls() {
        // Only pages bound to video items have controls to hide; photo pages are skipped.
        pages.values.forEach {
            if (it.item?.isVideo == true) it.hideControls()
        }
    }

    private fun showControls() {
        pages.values.forEach {
            if (it.item?.isVideo == true) it.showControls()
        }
    }

    /**
     * One pager page. It owns an ExoPlayer created lazily when a video becomes active, and it tags
     * each image load with an id so stale loader results are dropped.
     */
    internal inner class ViewHolder(val view: View) {
        val imageView = view.findViewById<PhotoView>(R.id.imageView)
        val videoPlayer = view.findViewById<PlayerView>(R.id.videoPlayer)!!
        val loadingIndicator = view.findViewById<CircularProgressButton>(R.id.loadingIndicator)
        /**
         * The controller's time bar; applyInsets sets its margins from the adapter's insets.
         */
        val videoTimebar: View = view.findViewById(R.id.exo_time_bar)
        private var loadingIndicatorVisibility = false
        /**
         * The URI last sent to the loader or player, with ".preview" appended for previews, so
         * rebinding the same source is skipped. Clearing it forces a reload.
         */
        private var lastImageUri: String = ""
        /**
         * Incremented for every image or preview request; results carrying an older id are
         * ignored.
         */
        private var imageId: Long = 0
        /**
         * Id of the load allowed to paint besides the newest. A preview sets it, and the newest
         * load claims it when its result arrives.
         */
        private var previewId: Long = 0
        /**
         * Set by startVideo when there is no player yet; bindVideo consumes it when it attaches
         * one.
         */
        private var autoPlayOnLoad = false
        private var player: ExoPlayer? = null
        /**
         * Set when a drag starts, so the tap callback that fires on release doesn't toggle the UI.
         */
        var ignorePendingTap = false
        /**
         * Limits out-of-memory retries of the full image to one for this holder.
         */
        var retryingOnMemoryFail = false
        var item: PhotoViewerItem? = null

        init {
            // Taps on or outside the photo both go through toggleUiVisibility, which respects
            // ignorePendingTap.
            imageView.setOnPhotoTapListener { _, _, _ -> toggleUiVisibility() }
            imageView.setOnOutsidePhotoTapListener { toggleUiVisibility() }
            // Without a shutter background, nothing opaque covers the page before the first video
            // frame.
            videoPlayer.findViewById<View?>(R.id.exo_shutter)?.background = null
            videoPlayer.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener {
                // Only the current page's controller drives UI visibility; controllers on
                // neighbouring pages are ignored.
                if (this == currentViewHolder) setUiVisibility(it == View.GONE)
            })

            loadingIndicator.setOnClickListener {
                val item = item
                // Retries the full image for a completed item with no image, which is the state
                // bindProgress shows as failed.
                if (item != null && item.completed && item.image == null) dataSource?.fetchImage(item)
            }
            view.setOnClickListener { listener?.onToggleUiVisibility() }
        }

        fun hideControls() {
            videoPlayer.hideController()
            videoTimebar.alpha = 0f
            // While the player is visible, the still image is hidden so it doesn't show behind the
            // video.
            if (videoPlayer.visibility == View.VISIBLE) imageView.visibility = View.INVISIBLE
        }

        fun showControls() {
            // The time bar stays transparent until the enter transition completes.
            videoTimebar.alpha = if (transitionCompleted) 1f else 0f
            videoPlayer.showController()
            if (videoPlayer.visibility == View.VISIBLE) imageView.visibility = View.INVISIBLE
        }

        private fun updateVisibility() {
            if (isUiVisibile) showControls()
            else hideControls()
        }

        private fun initVideoPlayer() {
            // One player per holder, reused until releaseVideoPlayer drops it.
            if (player != null) return

            player = ExoPlayer
                .Builder(view.context)
                .setTrackSelector(DefaultTrackSelector(view.context))
                .build()
                .also { it.addListener(playerListener) }
        }

        private fun releaseVideoPlayer() {
            videoPlayer.visibility = View.INVISIBLE
            // The view lets go of the player before the player is stopped and released.
            videoPlayer.player = null
            player?.apply {
                stop()
                removeListener(playerListener)
                release()
            }
            player = null
        }

        private val playerListener = object : Player.Listener {

            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    // STATE_READY recurs after seeking or buffering; the visibility check makes
                    // the reveal happen once. It shows the surface that bindVideo hid.
                    Player.STATE_READY -> uiHandler.post {
                        if (videoPlayer.videoSurfaceView?.visibility == View.VISIBLE) return@post

                        videoPlayer.videoSurfaceView?.visibility = View.VISIBLE
                        videoPlayer.visibility = View.VISIBLE
                    }
                    // At the end the video pauses and rewinds, so the next play starts from the
                    // beginning.
                    Player.STATE_ENDED -> uiHandler.post {
                        stopVideo()
                    }
                }
            }
        }

        fun stopVideo() {
            player?.playWhenReady = false
            player?.seekTo(0)
        }

        fun startVideo() {
            val videoItem = item
            if (videoItem == null || !videoItem.isVideo) return
            // Checks the view's player, which is only set once bindVideo has run for this page.
            val player = videoPlayer.player
            if (player != null) {
                autoPlayOnLoad = false
                player.playWhenReady = true
            } else autoPlayOnLoad = true
        }

        fun unbind() {
            // Resetting the ids and lastImageUri makes the next bind reload everything and turns
            // pending loader results stale.
            previewId = 0
            imageId = 0
            lastImageUri = ""
            releaseVideoPlayer()
        }

        /**
         * Chooses what to show. With no image it shows the preview or requests one. For a video it
         * shows the still and sets up the player only on the current page. For a photo it shows a
         * preview for big files, then the full image if memory allows.
         */
        fun bind(item: PhotoViewerItem) {
            this.item = item
            // Gestures go to whichever view receives touches for this kind of item.
            imageView.setOnTouchListener(if (item.isVideo) null else onTouchListener)
            videoPlayer.setOnTouchListener(if (item.isVideo) onTouchListener else null)

            val imageUri = item.image
            val previewUri = item.preview

            if (imageUri == null) {
                if (previewUri != null) bindPreview(previewUri)
                else {
                    lastImageUri = ""
                    imageView.setImageDrawable(null)
                    // Nothing is displayed until the data source delivers a preview and the item
                    // is bound again.
                    dataSource?.fetchPreview(item)
                }
            } else {
                if (item.isVideo) {
                    bindPreview(imageUri)
                    // Other pages get their player later, through activate.
                    if (currentViewHolder == this@ViewHolder) bindVideo()
                } else {
                    // Example: a 4 MiB image shows its preview (or requests one) while the full
                    // image loads; a 2 MiB image skips the preview.
                    if (item.size > BIG_FILE_SIZE) {
                        if (previewUri == null) dataSource?.fetchPreview(item)
                        else bindPreview(previewUri)
                    }

                    val runtime = Runtime.getRuntime()
                    val freeSpace = runtime.maxMemory() - runtime.totalMemory()
                    // on low memory only the current item loads its full image
                    if (freeSpace > LOW_MEMORY_SIZE
                        || item.sid?.equals(this@PhotoViewerAdapter.currentItemId) == true
                        || item.localId?.equals(this@PhotoViewerAdapter.currentItemLocalId) == true
                    ) bindImage(imageUri)
                }
            }

            // Runs after every bind so the ring matches the new item.
            bindProgress(item)
            applyInsets()
        }

        fun activate() {
            uiHandler.removeCallbacks(activateTask)
            // Immediate before the transition completes, 200 ms after. deactivate cancels it, so
            // pages swiped past quickly never start loading.
            uiHandler.postDelayed(activateTask, if (transitionCompleted) LOAD_VIDEO_DELAY else 0)
        }

        /**
         * Photos load their full image here as well, which covers pages whose bind skipped it
         * under low memory.
         */
        val activateTask = Runnable {
            val item = item ?: return@Runnable
            if (item.isVideo) bindVideo()
            else item.image?.let { bindImage(it) }
        }

        fun deactivate() {
            uiHandler.removeCallbacks(activateTask)
            stopVideo()
        }

        /**
         * Side insets become margins on the time bar; the bottom inset goes on its inner view when
         * the layout has one.
         */
        fun applyInsets() {
            (videoTimebar.layoutParams as ViewGroup.MarginLayoutParams).also {
                it.setMargins(insets.left, 0, insets.right, 0)
                videoTimebar.layoutParams = it
            }
            videoTimebar.findViewById<View>(R.id.exo_time_bar_inner)?.let { inner ->
                (inner.layoutParams as ViewGroup.MarginLayoutParams).also {
                    it.setMargins(0, 0, 0, insets.bottom)
                    inner.layoutParams = it
                }
            }
        }

        fun reclaimMemory() {
            // Cancels pending loads before clearing, and the empty lastImageUri lets a later
            // activate reload the image.
            MediaLoader.cancel(imageView)
            lastImageUri = ""
            imageView.setImageDrawable(null)
            releaseVideoPlayer()
        }

        private fun toggleUiVisibility() {
            // The flag is cleared after each tap, so only the one tap ending a drag is swallowed.
            if (!ignorePendingTap) listener?.onToggleUiVisibility()
            ignorePendingTap = false
        }

        /**
         * A loader target tagged with a load id. Each delivery checks that id against imageId and
         * previewId, and blurred targets copy and blur the bitmap on blurQueue before showing it.
         */
        open inner class PhotoViewAware(
            private val id: Long,
            private val blur: Boolean,
            private val imageView: PhotoView
        ) : ImageViewAware(imageView, true) {
            /**
             * A ColorDrawable has no intrinsic size, so it is drawn at the view's size; other
             * drawables are drawn at their intrinsic size. Any failure, such as a zero size,
             * returns null, and the image is then cleared.
             */
            private fun bitmapFromDrawable(drawable: Drawable?): Bitmap? {
                try {
                    val bitmap = if (drawable == null) null
                    else {
                        when (drawable) {
                            is ColorDrawable -> Bitmap.createBitmap(
                                imageView.width,
                                imageView.height,
                                Bitmap.Config.ARGB_8888
                            )
                            else -> Bitmap.createBitmap(
                                drawable.intrinsicWidth,
                                drawable.intrinsicHeight,
                                Bitmap.Config.ARGB_8888
                            )
                        }
                    }
                    bitmap ?: return null
                    drawable ?: return null
                    drawable.setBounds(0, 0, bitmap.width, bitmap.height)
                    // draw returns Unit; let hands back the bitmap it painted into.
                    return drawable.draw(Canvas(bitmap)).let { bitmap }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }
            }

            private fun updateImage(bitmap: Bitmap?, view: View) {
                if (bitmap == null) {
                    imageView.setImageDrawable(null)
                } else {
                    if (blur.not()) {
                        super.setImageBitmapInto(
                            bitmap,
                            view
                        )
                    } else {
                        imageView.context.apply {
                            // Blurring happens on blurQueue. The result is shown only if this load
                            // is still the preview when it finishes, so a late blur can't cover a
                            // newer full image.
                            this@PhotoViewAware.async(blurQueue) {
                                bitmap.blur(this@apply, 10)
                                uiThread {
                                    if (previewId == id) {
                                        super.setImageBitmapInto(
                                            bitmap,
                                            view
                                        )
                                        // A redraw is posted after the bitmap is set.
                                        view.post { view.invalidate() }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            override fun setImageDrawableInto(drawable: Drawable?, view: View) {
                // Only the newest load or the current preview may paint. Example: a preview with
                // id 1 and then a full image with id 2. The preview still paints until the full
                // image arrives and takes previewId = 2, after which any late result or blur for
                // id 1 is dropped.
                if (imageId == id) previewId = imageId
                if (imageId != id && previewId != id) return
                try {
                    updateImage(bitmapFromDrawable(drawable), view)
                } catch (e: Throwable) {
                    Log.e(TAG, "#setImageDrawableInto", e)
                }
            }

            override fun setImageBitmapInto(bitmap: Bitmap?, view: View) {
                if (imageId == id) previewId = imageId
                if (imageId != id && previewId != id) return
                try {
                    // The blur works in place, so blurring a mutable copy leaves the loader's
                    // bitmap untouched.
                    val target = if (blur) bitmap?.copy(Bitmap.Config.ARGB_8888, true)
                    else bitmap
                    updateImage(target, view)
                } catch (e: Throwable) {
                    Log.e(TAG, "#setImageBitmapInto", e)
                }
            }

            /**
             * Used by the preview's completion callback with the loaded bitmap; it paints into the
             * holder's PhotoView.
             */
            fun setImageBitmapIntoView(bitmap: Bitmap?) {
                if (imageId == id) previewId = imageId
                if (imageId != id && previewId != id) return
                try {
                    val target = if (blur) bitmap?.copy(Bitmap.Config.ARGB_8888, true)
                    else bitmap
                    updateImage(target, imageView)
                } catch (e: Throwable) {
                    Log.e(TAG, "#setImageBitmapIntoView", e)
                }
            }
        }

        private fun bindImage(imageUri: String) {
            // Each distinct URI gets a new id, and only that id's listener drives the ring.
            if (lastImageUri != imageUri) {
                lastImageUri = imageUri
                imageId++
                MediaLoader.displayMediaImage2(
                    imageUri,
                    PhotoViewAware(imageId, false, imageView),
                    FullSizeLoadingListener(imageId)
                )
            }
        }

        private fun bindPreview(imageUri: String) {
            // The suffix keeps a preview and a full image of the same URI distinct in
            // lastImageUri.
            if (lastImageUri != imageUri + ".preview") {
                lastImageUri = imageUri + ".preview"
                imageId++
                previewId = imageId
                // Cancels any earlier load on the view so it can't replace this preview.
                MediaLoader.cancel(imageView)
                MediaLoader.displayMediaImageWithBlur2(
                    imageUri,
                    PhotoViewAware(previewId, true, imageView)
                ) { imageAware, _, _, loadedBitmap ->
                    (imageAware as? PhotoViewAware)?.setImageBitmapIntoView(loadedBitmap)
                }
            }
        }

        private fun bindVideo() {
            val imageUri = item?.image ?: return

            // The same video URI only refreshes the controls and keeps the prepared player.
            if (lastImageUri == imageUri) {
                updateVisibility()
                return
            }
            lastImageUri = imageUri

            initVideoPlayer()
            videoPlayer.player = player

            if (autoPlayOnLoad) {
                autoPlayOnLoad = false
                videoPlayer.player?.playWhenReady = true
            }

            // Hidden until STATE_READY reveals it, so the still preview shows meanwhile.
            videoPlayer.videoSurfaceView?.visibility = View.GONE
            videoPlayer.visibility = View.INVISIBLE

            // HTTP user agent built from a fixed prefix plus the device manufacturer, model and OS
            // release.
            val userAgent = buildString {
                append("com.example.messenger")
                append(" - ")
                append(Build.MANUFACTURER)
                append(" ")
                append(Build.MODEL)
                append(" @ ")
                append(Build.VERSION.RELEASE)
                append("; api-2")
            }
            val dataSourceFactory = DefaultDataSource.Factory(
                view.context,
                DefaultHttpDataSource.Factory().setUserAgent(userAgent)
            )
            val videoSource = ProgressiveMediaSource
                .Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(imageUri))

            // prepare starts buffering. Playback begins only when playWhenReady has been set by
            // startVideo or by the autoplay flag.
            player?.setMediaSource(videoSource)
            player?.prepare()

            // Video pages hide the ring here; bindProgress keeps it completed while the player is
            // visible.
            setProgressVisibility(false)
            updateVisibility()
        }

        /**
         * Reports the outcome of one full-size load to the ring, and ignores it once a newer load
         * has replaced it.
         */
        inner class FullSizeLoadingListener(private val id: Long) : ImageLoadingListener {

            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                if (imageId == id) setToCompleted(loadingIndicator)
            }


            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason) {
                if (imageId != id) return

                // Retries once, and only for the current item whose URI is still the one
                // requested. Other pages are freed first, and clearing lastImageUri makes
                // bindImage issue a new request with a new id.
                if (failReason.type == FailReason.FailType.OUT_OF_MEMORY && !retryingOnMemoryFail) {
                    val item = item
                    if (item != null
                        && (
                            item.sid?.equals(this@PhotoViewerAdapter.currentItemId) == true
                                || item.localId?.equals(this@PhotoViewerAdapter.currentItemLocalId) == true
                            )
                    ) {
                        // retry once after out of memory
                        if (imageUri != null && lastImageUri == imageUri) {
                            retryingOnMemoryFail = true
                            this@PhotoViewerAdapter.reclaimMemory()
                            lastImageUri = ""
                            bindImage(imageUri)
                            return
                        }
                    }
                }

                // Any other failure, and a second out-of-memory error, shows the failed state.
                setToFailed(loadingIndicator)
            }

            override fun onLoadingCancelled(imageUri: String?, view: View?) {
                if (imageId == id) setToFailed(loadingIndicator)
            }

            override fun onLoadingStarted(imageUri: String?, view: View?) {
            }
        }

        private val progressVisibilityTask = Runnable {
            // Reads the flag when it runs, so only the latest requested state takes effect.
            loadingIndicator.visibility = if (loadingIndicatorVisibility) View.VISIBLE else View.GONE
        }

        private fun setProgressVisibility(visible: Boolean) {
            // Repeat requests don't restart the delay.
            if (loadingIndicatorVisibility == visible) return
            loadingIndicatorVisibility = visible
            loadingIndicator.removeCallbacks(progressVisibilityTask)
            // Cancelling first means a hide request also cancels a pending delayed show.
            loadingIndicator.postDelayed(progressVisibilityTask, if (visible) VISIBILITY_DELAY else 0)
        }

        private fun setToProgress(loadingIndicator: CircularProgressButton, progress: Float) {
            loadingIndicator.apply {
                minimalTickAngle = 10
                floatingProgress = true
                setImageDrawable(null)

                // Scales into 0..350/360, the same end value setToCompleted uses. Example:
                // progress 0.5 gives 0.5 × 350 / 360 ≈ 0.486.
                val progressAngle = progress * 350f / 360f
                setProgress(progressAngle, true)

                setProgressVisibility(true)
            }
        }

        private fun setToCompleted(loadingIndicator: CircularProgressButton) {
            loadingIndicator.apply {
                minimalTickAngle = 0
                floatingProgress = false
                setProgress(350 / 360f, true)
                setImageDrawable(null)

                setProgressVisibility(false)
            }
        }

        private fun setToFailed(loadingIndicator: CircularProgressButton) {
            loadingIndicator.apply {
                minimalTickAngle = 0
                floatingProgress = false
                setProgress(0f, false)
                // Shows the ring with the download arrow image and no progress.
                setImageResource(R.drawable.download_arrow)
                setProgressVisibility(true)
            }
        }

        fun bindProgress(item: PhotoViewerItem) {
            // Updates for items other than the bound one, matched by sid or localId, are ignored.
            if (this@ViewHolder.item?.sid?.equals(item.sid) != true
                && this@ViewHolder.item?.localId?.equals(item.localId) != true
            ) return

            val loadingIndicator = loadingIndicator

            // Once the video is showing, the ring is always set to completed, which hides it.
            if (videoPlayer.visibility == View.VISIBLE) {
                setToCompleted(loadingIndicator)
            } else {
                if (item.completed) {
                    // A completed download with no image is shown as failed.
                    if (item.image == null) setToFailed(loadingIndicator)
                    else setToCompleted(loadingIndicator)
                } else setToProgress(loadingIndicator, item.progress)
            }
        }
    }

    /**
     * Implemented by the host. It receives UI visibility changes and tap toggles, the current item
     * with its index and the total count, and dismissal caused by a drag or by the source
     * emptying.
     */
    interface Listener {
        fun onSetUiVisibility(gone: Boolean)
        fun onToggleUiVisibility()
        fun onItemChanged(item: PhotoViewerItem, index: Int, total: Int)
        fun onDismiss()
    }
}
