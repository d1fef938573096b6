/*
 * Shows one image from a URI full screen, growing it out of the on-screen rectangle of the view
 * that launched it and shrinking it back into that rectangle on exit. show() stores the name, the
 * URI and the anchor's position, size and orientation in the intent, and the activity reads them
 * back whenever it needs them. onCreate wires the taps and the custom touch listener, starts
 * loading, and on first creation defers the enter animation to the first pre-draw. A tap toggles
 * the toolbar and system bars, a vertical drag past a threshold dismisses, and share sends the
 * loader's disk-cached file. The touch listener and the tap callbacks share gesture flags and
 * ignorePendingTap, and both the transition and the drag drive backgroundDrawable's alpha.
 */
package com.pelmebex.talker.main.details.chat.media

import android.annotation.SuppressLint
import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityImageViewerBinding
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener

import java.io.FileNotFoundException

import javax.net.ssl.SSLHandshakeException

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import ellevio.classes.CachedFileRepository
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.utils.configureBackNavigation
import ellevio.utils.setSystemUiVisibility

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Expects the intent extras written by show(): a missing integer extra reads as 0, and a missing
 * name or URI reads as null.
 */
class ImageViewer : AppCompatActivity() {

    /**
     * One loader instance both displays the image and later looks up its downloaded file in the
     * disk cache for sharing.
     */
    private val imageLoader = ImageLoader.getInstance()
    private val cachedFileRepository: CachedFileRepository = Injekt.get()

    /**
     * True while a tap has hidden the toolbar. changeUiVisibility returns early when it is asked
     * for the state it already has.
     */
    private var uiHidden = false
    /**
     * The toolbar show/hide animation in flight. It is cancelled before a new toggle and cleared
     * by its own listener on end or cancel.
     */
    var pendingAnimation: ViewPropertyAnimator? = null
    /**
     * Black backdrop whose alpha (0–255) rises to 255 on enter, falls to 0 on exit and is lowered
     * during a drag.
     */
    private var backgroundDrawable: Drawable = ColorDrawable(Color.BLACK)
    private lateinit var binding: ActivityImageViewerBinding

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImageViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adjustActivityInsets(
            StatusStyle.dark,
            topBound = binding.toolbar,
            navigationBarStyle = NavigationStyle.dark
        )

        binding.innerToolbar.configureBackNavigation(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    runTransitionAnimation(false)
                }
            }
        )
        supportActionBar?.title = name

        binding.viewerRoot.background = backgroundDrawable
        binding.imageView.apply {
            setOnPhotoTapListener { _, _, _ ->
                toggleUiVisibility()
            }
            setOnOutsidePhotoTapListener {
                toggleUiVisibility()
            }
            // Drags are handled here before the image view sees them. Taps still reach the two tap
            // listeners because onTouch forwards tap gestures to the attacher.
            setOnTouchListener(onTouchListener)
        }
        // Starts the system bars in the same state that changeUiVisibility sets for a visible UI
        // (hidden = false).
        window.setSystemUiVisibility(false)
        loadImage()

        // The enter animation runs only on first creation. After a restore the image appears in
        // place and the backdrop keeps full alpha. Alpha starts at 0 so that the enter animation
        // can fade it up to 255.
        if (savedInstanceState == null) {
            backgroundDrawable.alpha = 0
            setupTransition()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_share, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                runTransitionAnimation(false)
                return true
            }
            // If the image is not in the disk cache yet, get returns null, nothing is shared and
            // the item still counts as handled. The file is registered under "<name>.jpg", or
            // "photo.jpg" when there is no name extra, to get a content URI.
            R.id.action_share -> {
                val file = imageLoader.diskCache.get(imageUri)
                    ?: return true
                val name = name ?: "photo"
                val contentUri = cachedFileRepository.addFile(file, "$name.jpg")
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/jpeg"
                    putExtra(Intent.EXTRA_STREAM, contentUri)
                }
                startActivity(
                    Intent.createChooser(
                        intent,
                        resources.getString(R.string.action_share)
                    )
                )
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The spinner shows when loading starts and hides on completion or on any failure that is not
     * retried. Only IO errors other than not-found and handshake failures retry, with delays of
     * 1000, 3000, 5000, 7000, 9000, then 10000 ms on every later retry. A cancelled load leaves
     * the spinner as it is.
     */
    private fun loadImage() {
        imageLoader.displayImage(imageUri, binding.imageView, object : ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String?, view: View?) {
                binding.loadingIndicator.visibility = View.VISIBLE
            }

            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                binding.loadingIndicator.visibility = View.GONE
            }

            override fun onLoadingCancelled(imageUri: String?, view: View?) = Unit

            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason) {
                if (failReason.type == FailReason.FailType.IO_ERROR) {
                    val cause = failReason.cause
                    if (cause is FileNotFoundException) {
                        // file not found - no point in retrying
                        binding.loadingIndicator.visibility = View.GONE
                        return
                    }
                    if (cause is SSLHandshakeException) {
                        // handshake failures are not retried
                        binding.loadingIndicator.visibility = View.GONE
                        return
                    }
                    // Posting on the image view runs the retry on the main thread after the
                    // current delay, and the delay grows for the next failure.
                    binding.imageView.postDelayed({
                        loadImage()
                    }, delayOnFailure)
                    delayOnFailure = min(delayOnFailure + 2000, 10000L)
                } else {
                    // Other failures are not retried.
                    binding.loadingIndicator.visibility = View.GONE
                }
            }
        })
    }

    private var delayOnFailure: Long = 1000

    /**
     * Waits for the first pre-draw so the image view has its laid-out size and screen position.
     * The listener removes itself so it runs once, and returning true lets that frame draw.
     */
    private fun setupTransition() {
        binding.imageView.viewTreeObserver.addOnPreDrawListener(object :
            ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                binding.imageView.viewTreeObserver.removeOnPreDrawListener(this)
                runTransitionAnimation(true)
                return true
            }
        })
    }

    /**
     * Used for both directions. It computes the translation and scale that map the image view onto
     * the anchor rectangle. Enter jumps to that transform and animates back to identity. Exit
     * animates from the current state to the anchor at alpha 0.3, then finishes with no window
     * animation. Example: anchor (40, 300) of size 200x150, image view at (0, 100) of size
     * 1080x1500 with no translation gives dl = 40, dt = 200, dsx ≈ 0.185 and dsy = 0.1.
     */
    private fun runTransitionAnimation(enter: Boolean) {
        val imageView = binding.imageView
        if (!enter) {
            window.setSystemUiVisibility(false)
        }
        // Anchor coordinates taken in another orientation do not match this screen, so left and
        // top become 0 and the pivot moves to the centre. The anchor width and height are still
        // used.
        val orientationMatch =
            intent.getIntExtra(ARG_TRANSITION_ANCHOR_ORIENTATION, 0) ==
                    resources.configuration.orientation
        val anchorLeft = if (orientationMatch) {
            intent.getIntExtra(ARG_TRANSITION_ANCHOR_LEFT, 0)
        } else 0
        val anchorTop = if (orientationMatch) {
            intent.getIntExtra(ARG_TRANSITION_ANCHOR_TOP, 0)
        } else 0
        val anchorWidth = intent.getIntExtra(ARG_TRANSITION_ANCHOR_WIDTH, 0)
        val anchorHeight = intent.getIntExtra(ARG_TRANSITION_ANCHOR_HEIGHT, 0)
        val ivLocation = IntArray(2)
        imageView.getLocationOnScreen(ivLocation)
        // Adding the current translation turns dl and dt into absolute translation targets. This
        // matters when exit starts while a drag has already moved the view.
        val dl = anchorLeft - ivLocation[0] + imageView.translationX
        val dt = anchorTop - ivLocation[1] + imageView.translationY
        // max(1f, …) keeps the scale finite if the view has no size yet.
        val dsx = anchorWidth / max(1f, imageView.width.toFloat())
        val dsy = anchorHeight / max(1f, imageView.height.toFloat())
        // With a top-left pivot, the scaled view's corner lands exactly on the anchor's corner.
        if (orientationMatch) {
            imageView.pivotX = 0f
            imageView.pivotY = 0f
        } else {
            imageView.pivotX = imageView.width / 2f
            imageView.pivotY = imageView.height / 2f
        }
        if (enter) {
            imageView.scaleX = if (enter) dsx else 1f
            imageView.scaleY = if (enter) dsy else 1f
            imageView.translationX = if (enter) dl else 0f
            imageView.translationY = if (enter) dt else 0f
        }
        val enterFraction = if (enter) 1f else 0f
        val interpolator = if (enter) DecelerateInterpolator() else AccelerateInterpolator()
        imageView.animate()
            .setDuration(TRANSITION_DURATION)
            .scaleX(if (enter) 1f else dsx)
            .scaleY(if (enter) 1f else dsy)
            .translationX(if (enter) 0f else dl)
            .translationY(if (enter) 0f else dt)
            .alpha(if (enter) 1f else 0.3f)
            .setInterpolator(interpolator)
            .withEndAction {
                if (!enter) {
                    finish()
                    overridePendingTransition(0, 0)
                }
            }
            .start()

        // On enter, the toolbar starts one toolbar-height above and transparent, then slides in.
        // On exit it slides up and fades out.
        if (enter) {
            binding.toolbar.run {
                translationY = if (enter) -binding.toolbar.height.toFloat() else 0f
                alpha = if (enter) 0f else 1f
            }
        }
        binding.toolbar.animate()
            .translationY(if (enter) 0f else -binding.toolbar.height.toFloat())
            .alpha(if (enter) 1f else 0f)
            .setInterpolator(interpolator)
            .start()
        // Animates through the drawable's setAlpha, to 255 on enter and to 0 on exit.
        ObjectAnimator.ofInt(
            backgroundDrawable, "alpha", (enterFraction * 255).toInt()
        ).setDuration(TRANSITION_DURATION).start()
    }

    /**
     * Set when a drag starts so that the tap callback arriving for the same gesture is swallowed.
     * It is cleared by that toggle and by every ACTION_DOWN.
     */
    private var ignorePendingTap = false

    private fun toggleUiVisibility() {
        if (!ignorePendingTap) {
            changeUiVisibility(!uiHidden)
        }
        ignorePendingTap = false
    }

    /**
     * Hiding slides the toolbar from 0 to -bottom and then sets it GONE. Showing makes it VISIBLE
     * at -bottom and slides it to 0. Cancelling first matters: a cancelled hide runs its listener
     * and sets GONE, and the lines below then make the toolbar visible again.
     */
    private fun changeUiVisibility(hidden: Boolean) {
        if (uiHidden == hidden) {
            return
        }
        pendingAnimation?.cancel()
        uiHidden = hidden
        val targetTop = if (hidden) 0f else -binding.toolbar.bottom.toFloat()
        val targetBottom = if (hidden) -binding.toolbar.bottom.toFloat() else 0f
        val interpolator = if (hidden) AccelerateInterpolator() else DecelerateInterpolator()
        binding.toolbar.translationY = targetTop
        binding.toolbar.visibility = View.VISIBLE
        val animator = binding.toolbar.animate()
            .translationY(targetBottom)
            .setInterpolator(interpolator)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    onAnimationFinish()
                }

                override fun onAnimationStart(animation: Animator) = Unit

                override fun onAnimationCancel(animation: Animator) {
                    onAnimationFinish()
                }

                // Captures the `hidden` of the call that started this animation, so a cancelled
                // hide still ends with GONE.
                private fun onAnimationFinish() {
                    pendingAnimation = null
                    if (hidden) {
                        binding.toolbar.visibility = View.GONE
                    }
                }

                override fun onAnimationRepeat(animation: Animator) = Unit
            })
        pendingAnimation = animator
        // The system bars follow the toolbar's new state.
        window.setSystemUiVisibility(hidden)
        animator.start()
    }

    /**
     * Per-gesture state, reset on ACTION_DOWN. gestureInterrupted blocks dragging and dismissal
     * until the next down.
     */
    private var gestureStartY = 0f
    private var gestureDragStarted = false
    private var gestureIsTap = true
    private var gestureInterrupted = false

    private fun Float.dpToPx(): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            this,
            App.resources.displayMetrics,
        )
    }

    /**
     * In pixels for the current display: the tap slop is 2dp, a drag starts after 20dp and release
     * dismisses after 100dp.
     */
    private val TAP_THRESHOLD = (2f).dpToPx()
    private val DRAG_THRESHOLD = (20f).dpToPx()
    private val DISMISS_THRESHOLD = (100f).dpToPx()

    /**
     * Past the drag threshold, the backdrop fades linearly over 200dp but never below half
     * opacity.
     */
    private val DRAG_FADE_OUT_DISTANCE = (200f).dpToPx()
    private val DRAG_FADE_OUT_LIMIT = .5

    @SuppressLint("ClickableViewAccessibility")
    private val onTouchListener = object : View.OnTouchListener {

        override fun onTouch(v: View, ev: MotionEvent): Boolean {
            // while zoomed in or with several pointers, PhotoView handles the gesture itself
            if (gestureIsTap) {
                // Zoomed in or multi-touch while the gesture still counts as a tap: the whole
                // gesture goes to the attacher. gestureIsTap stays true, so later events also take
                // this branch.
                if (binding.imageView.scale > 1f || ev.pointerCount > 1) {
                    gestureInterrupted = true
                    return binding.imageView.attacher.onTouch(v, ev)
                }
            }
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    gestureStartY = ev.y
                    gestureDragStarted = false
                    gestureIsTap = true
                    gestureInterrupted = false
                    ignorePendingTap = false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!gestureInterrupted) {
                        val imageView = binding.imageView
                        // ev.y is measured in the view's own coordinates, which shift with
                        // translationY, so adding the translation gives the finger's travel since
                        // ACTION_DOWN. Example: a finger moves 100px down, and the view has
                        // already moved 100px, so ev.y is unchanged and deltaY = 0 + 100.
                        val deltaY = ev.y - gestureStartY + imageView.translationY
                        val absDeltaYToStart = abs(deltaY)
                        // Travel under 20dp counts as 0, so small moves neither start a drag nor
                        // fade the backdrop.
                        val absWithoutTreshold =
                            if (absDeltaYToStart < DRAG_THRESHOLD) 0.0 else absDeltaYToStart.toDouble()
                        // The first move past the threshold starts the drag, slides the toolbar up
                        // and marks the pending tap as ignored.
                        if (!gestureDragStarted && absWithoutTreshold > 0) {
                            gestureDragStarted = true
                            ignorePendingTap = true
                            binding.toolbar.animate()
                                .translationY(-binding.toolbar.height.toFloat())
                                .setInterpolator(AccelerateInterpolator())
                                .setDuration(TRANSITION_DURATION)
                                .start()
                        }
                        if (gestureIsTap && abs(deltaY) > TAP_THRESHOLD) {
                            gestureIsTap = false
                        }
                        imageView.translationY = deltaY
                        // Example: deltaY = 120dp gives fadeOutDelta = 100dp and alpha = 1 −
                        // 100/200 = 0.5. At 320dp the alpha is clamped to 0.5. The spinner fades
                        // by the same amount.
                        val fadeOutDelta =
                            if (absWithoutTreshold > 0) absWithoutTreshold - DRAG_THRESHOLD else absWithoutTreshold
                        val alpha = max(1 - fadeOutDelta / DRAG_FADE_OUT_DISTANCE, DRAG_FADE_OUT_LIMIT)
                        backgroundDrawable.alpha = (255 * alpha).toInt()
                        binding.loadingIndicator.alpha = alpha.toFloat()
                    }
                }
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_UP -> {
                    val interpolator = DecelerateInterpolator()
                    if (ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                        gestureInterrupted = true
                    }
                    val imageView = binding.imageView
                    val deltaY = ev.y - gestureStartY + imageView.translationY
                    val absDeltaYToStart = abs(deltaY)
                    // Release past 100dp dismisses through the exit transition, unless the gesture
                    // was cancelled or handed to the attacher.
                    if (absDeltaYToStart > DISMISS_THRESHOLD && !gestureInterrupted) {
                        runTransitionAnimation(false)
                        return true
                    }
                    // Returns the toolbar only when the gesture moved beyond tap slop, since a
                    // drag is what slid it away.
                    if (!gestureIsTap || absDeltaYToStart >= TAP_THRESHOLD) {
                        binding.toolbar.animate()
                            .translationY(0f)
                            .setInterpolator(interpolator)
                            .setDuration(TRANSITION_DURATION)
                            .start()
                    }
                    // Otherwise springs the image back into place and restores the backdrop and
                    // spinner to full opacity.
                    imageView.animate()
                        .translationX(0f)
                        .translationY(0f)
                        .setInterpolator(interpolator)
                        .setDuration(TRANSITION_DURATION)
                        .start()
                    ObjectAnimator
                        .ofInt(backgroundDrawable, "alpha", 0xff)
                        .setDuration(TRANSITION_DURATION)
                        .apply {
                            this.interpolator = interpolator
                            start()
                        }
                    binding.loadingIndicator.animate()
                        .alpha(1f)
                        .setInterpolator(interpolator)
                        .setDuration(TRANSITION_DURATION)
                        .start()

                    // Reset so the next gesture starts as a tap, and so a release is still
                    // forwarded to the attacher below.
                    gestureIsTap = true
                }
            }
            // Tap gestures go to the attacher so the photo-tap listeners fire. Drags are consumed
            // here.
            return if (gestureIsTap) {
                binding.imageView.attacher.onTouch(v, ev)
            } else true
        }
    }

    /**
     * Read from the intent on every access.
     */
    private val name: String?
        get() = intent.getStringExtra(ARG_NAME)

    private val imageUri: String?
        get() =
            intent.getStringExtra(ARG_IMAGE_URI)

    companion object {

        private const val TRANSITION_DURATION = 300L

        // Keys shared by show() and the readers above. Both sides must use the same constant.
        private const val ARG_NAME = "arg1"
        private const val ARG_IMAGE_URI = "arg2"
        private const val ARG_TRANSITION_ANCHOR_ORIENTATION = "arg3"
        private const val ARG_TRANSITION_ANCHOR_LEFT = "arg4"
        private const val ARG_TRANSITION_ANCHOR_TOP = "arg5"
        private const val ARG_TRANSITION_ANCHOR_WIDTH = "arg6"
        private const val ARG_TRANSITION_ANCHOR_HEIGHT = "arg7"

        // Captures the tapped view's screen position and size and the current orientation as the
        // transition anchor. It turns off the launching activity's window transition so that only
        // the viewer's own animation shows.
        fun show(activity: Activity, view: View, name: String, uri: String) {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            val orientation = activity.resources.configuration.orientation
            Intent(activity, ImageViewer::class.java)
                .putExtra(ARG_NAME, name)
                .putExtra(ARG_IMAGE_URI, uri)
                .putExtra(ARG_TRANSITION_ANCHOR_ORIENTATION, orientation)
                .putExtra(ARG_TRANSITION_ANCHOR_LEFT, location[0])
                .putExtra(ARG_TRANSITION_ANCHOR_TOP, location[1])
                .putExtra(ARG_TRANSITION_ANCHOR_WIDTH, view.width)
                .putExtra(ARG_TRANSITION_ANCHOR_HEIGHT, view.height)
                .also { activity.startActivity(it) }
            activity.overridePendingTransition(0, 0)
        }
    }
}
