/*
 * Full-screen pager activity that previews the media of one bucket, lets the user change the
 * selection, and returns the pager position and selected items to the caller. The caller builds
 * the launch intent with intent(). onCreate reads it back, gives the selection to
 * PreviewPickerAdapter and asks MediaLoaderCallback to load the bucket; the loader listener then
 * hands a cursor to the adapter and moves the pager to the clicked position. Adapter callbacks
 * drive the toolbar slide, the title and send-menu state, and dismissal. Cancelling plays a shrink
 * animation before finishing with RESULT_CANCELED, send finishes at once with RESULT_OK, and the
 * caller reads both with resultPosition and resultSelected.
 */
package ellevio.media

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams

import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.MediapickerPreviewPickerActivityBinding

import ellevio.singletons.MediaLoaderCallback
import ellevio.singletons.MediaLoaderCallback.ItemData
import ellevio.singletons.MediaLoaderCallback.Listener
import ellevio.singletons.MediaLoaderCallback.MediaCursor
import ellevio.singletons.MediaPicker
import ellevio.utils.addOnBackPressed
import ellevio.utils.putExtraSafely
import ellevio.utils.updateMediaToolbarMetrics

class PreviewPickerActivity : AppCompatActivity() {
    companion object {
        //Int: current position
        //ArrayList<ItemData>: selected items on finish
        private const val RESULT_POSITION = "res1"
        private const val RESULT_SELECTED = "res2"

        /**
         * Every ARG_ key written by intent() is read back in onCreate or runTransitionAnimation,
         * so the writer and the readers must use the same key and type.
         */
        private const val ARG_BUCKET_ID = "arg1"
        private const val ARG_TITLE = "arg2"

        //Int: clicked position
        private const val ARG_POSITION = "arg3"

        //ArrayList<ItemData>
        private const val ARG_SELECTED = "arg4"

        //Orientation number on start
        private const val ARG_TRANSITION_ANCHOR_ORIENTATION = "arg5"

        //Rect: clicked position rect to animation
        private const val ARG_TRANSITION_ANCHOR = "arg6"
        /**
         * Read in onCreate with a default of -1; 0 puts send into single-item mode, and any value
         * below 1 makes updateTitle show the bare count.
         */
        private const val ARG_MAX_SELECTED_COUNT = "arg7"
        private const val ARG_MEDIA_TYPE = "arg8"
        private const val ARG_SEND_TITLE = "arg9"

        /**
         * Milliseconds shared by the pager enter and exit animation, the background fade and the
         * toolbar slide in changeUiVisibility.
         */
        const val TRANSITION_DURATION = 200L

        /**
         * @param bucketId start bucket Id
         * @param title start bucket title
         * @param position initial pager position
         * @param selected selected media items
         * @param anchor start rect of the enter transition
         * @param maxSelectedCount 0: send action takes the current item
         * @param customSendTitle null, send action menu item will use default
         */
        fun intent(
            context: Context,
            bucketId: String,
            title: String,
            position: Int,
            selected: List<MediaLoaderCallback.ItemData>,
            anchor: Rect,
            mediaType: MediaPicker.MediaType,
            maxSelectedCount: Int,
            customSendTitle: Int? = null,
        ): Intent {
            // Stored so runTransitionAnimation zooms from the anchor rect only if the device has
            // not rotated since launch, because the rect was measured in the launching layout.
            val orientation = context.resources.configuration.orientation
            return Intent(context, PreviewPickerActivity::class.java)
                .putExtra(ARG_BUCKET_ID, bucketId)
                .putExtra(ARG_TITLE, title)
                .putExtra(ARG_POSITION, position)
                .putParcelableArrayListExtra(ARG_SELECTED, ArrayList(selected))
                .putExtra(ARG_TRANSITION_ANCHOR_ORIENTATION, orientation)
                .putExtra(ARG_TRANSITION_ANCHOR, anchor)
                .putExtraSafely(ARG_MEDIA_TYPE, mediaType)
                .putExtra(ARG_MAX_SELECTED_COUNT, maxSelectedCount)
                .putExtra(ARG_SEND_TITLE, customSendTitle)
        }

        /**
         * Returns 0 when the result intent carries no position.
         */
        fun resultPosition(intent: Intent) = intent.getIntExtra(RESULT_POSITION, 0)

        fun resultSelected(intent: Intent): ArrayList<MediaLoaderCallback.ItemData> {
            // The typed getParcelableArrayList overload exists only from Tiramisu, hence the
            // split; missing extras or a missing key give an empty list instead of null.
            return intent.extras?.let { extras ->
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                    extras.getParcelableArrayList<ItemData>(RESULT_SELECTED)
                else
                    extras.getParcelableArrayList(
                        RESULT_SELECTED,
                        ItemData::class.java)
            } ?: ArrayList()
        }
    }

    /**
     * Attached in onCreate and detached in onDestroy; its results arrive through
     * mediaLoaderListener.
     */
    private val mediaLoader = MediaLoaderCallback()
    private lateinit var binding: MediapickerPreviewPickerActivityBinding
    private var adapter: PreviewPickerAdapter? = null
    /**
     * Tracks the argument of the last accepted changeUiVisibility call: true means the toolbar has
     * slid away and the fullscreen system flags are set.
     */
    private var uiHidden = false
    /**
     * Kept so a new toggle can cancel a toolbar slide still running; cleared when that slide ends
     * or is cancelled.
     */
    private var pendingUiVisibilityAnimation: ViewPropertyAnimator? = null
    /**
     * Opaque black that is shared as the root background and passed to the adapter; its alpha is
     * animated from 0 to 255 on enter and back to 0 on exit.
     */
    private var backgroundDrawable = ColorDrawable(0xff000000.toInt())
    private var customSendTitle: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //layout without margin under notch
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // Semi-transparent black status bar, so previews stay visible under it.
        window.statusBarColor=0x66000000

        binding = MediapickerPreviewPickerActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val intent = intent
        val mediaType = intent.getBundleExtra(ARG_MEDIA_TYPE)?.let { bundle ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                bundle.getSerializable(ARG_MEDIA_TYPE) as? MediaPicker.MediaType
            else
                bundle.getSerializable(ARG_MEDIA_TYPE, MediaPicker.MediaType::class.java)
        }!!

        // -1 is the absent-value default; it is mapped to null so onCreateOptionsMenu keeps the
        // menu's own send title.
        customSendTitle = intent.getIntExtra(ARG_SEND_TITLE, -1).let {
            if (it == -1) null else it
        }

        val adapter = PreviewPickerAdapter(this,
            intent.getIntExtra(ARG_MAX_SELECTED_COUNT, -1), mediaType, backgroundDrawable)

        // The selection always comes from the launch intent, including after recreation, because
        // savedInstanceState is never read for it.
        val selected = intent.extras?.let { extras ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                extras.getParcelableArrayList<ItemData>(ARG_SELECTED)
            } else {
                extras.getParcelableArrayList(
                    ARG_SELECTED,
                    ItemData::class.java)
            }
        } ?: ArrayList()
        adapter.selected = selected
        adapter.listener = adapterListener
        this.adapter = adapter

        // The adapter starts empty; the cursor arrives later through mediaLoaderListener.
        binding.viewPager.setAdapter(this.adapter)

        mediaLoader.onAttach(this, mediaLoaderListener)
        // A missing bucket id fails immediately instead of loading nothing.
        mediaLoader.loadBucket(
            intent.getStringExtra(ARG_BUCKET_ID)
                ?: throw IllegalStateException("Required value was null."),
            mediaType)

        // When fullscreen mode changes, reapply our insets
        binding.previewRoot.setOnSystemUiVisibilityChangeListener {
            // Re-requests insets after each fullscreen toggle, so the toolbar margins and the
            // adapter insets follow the bars appearing or disappearing.
            binding.previewRoot.requestApplyInsets()
        }

        // Setup insets to be applied to the toolbar and our adapter
        ViewCompat.setOnApplyWindowInsetsListener(binding.previewRoot) { _, insets ->
            val systemWindow = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The top inset also covers the toolbar. For example, a 24px status bar and a 56px
            // toolbar give a top of 80 to the adapter, while the toolbar itself only gets the side
            // margins.
            val innerInsets = Rect(
                systemWindow.left,
                systemWindow.top + resources.getDimensionPixelOffset(
                    R.dimen.mediapicker_toolbar_height),
                systemWindow.right,
                systemWindow.bottom)
            binding.toolbar.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                setMargins(innerInsets.left, 0, innerInsets.right, 0)
            }
            this.adapter?.insets = innerInsets
            // Insets are returned unconsumed.
            insets
        }

        val innerToolbar=binding.innerToolbar
        setSupportActionBar(innerToolbar)
        // Runs after the adapter and selection are set, so the first title already reflects the
        // preselected items.
        updateTitle()

        innerToolbar.setNavigationIcon(ellevio.video.R.drawable.abc_ic_ab_back_material)
        innerToolbar.updateMediaToolbarMetrics()

        // System back takes the same animated cancel path as the home button.
        addOnBackPressed {
            backPressed()
        }

        binding.previewRoot.background=backgroundDrawable
        // Only on first creation does the background start transparent and the enter zoom get
        // scheduled; a recreated activity shows up opaque with no animation.
        if (savedInstanceState == null) {
            backgroundDrawable.alpha = 0
            setupTransition()
        }

    }

    override fun onDestroy() {
        mediaLoader.onDetach()
        // Clears the adapter's data after the loader is detached, so no late load result reaches
        // it.
        adapter?.setData(null)
        super.onDestroy()
    }

    override fun onPause() {
        adapter?.onPause()
        super.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val innerToolbar=binding.innerToolbar
        innerToolbar.updateMediaToolbarMetrics()
    }

    private fun backPressed() {
        finish(false)
    }

    /**
     * With no adapter the menu is not shown. A disabled send icon is dimmed to an alpha of 130 out
     * of 255.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val adapter = adapter ?: return false
        menuInflater.inflate(R.menu.mediapicker_picker, menu)
        val item = menu.findItem(R.id.action_send)
        customSendTitle?.let { item.setTitle(it) }
        // Send is enabled in single-item mode (max 0) or once anything is selected; for example,
        // with a max of 3 and nothing selected it stays disabled.
        val enabled = adapter.maxSelectedCount == 0 || adapter.selected.size > 0
        item.isEnabled = enabled
        item.icon?.alpha = if (enabled) 255 else 130
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                backPressed()
                return true
            }
            R.id.action_send -> {
                val adapter = adapter ?: return false
                // In single-item mode the selection is replaced by the page on screen; if there is
                // no current item and the selection is empty, the tap is consumed without
                // finishing.
                if (adapter.maxSelectedCount == 0) {
                    adapter.currentItem?.let { adapter.selected = mutableListOf(it) }
                }
                if (adapter.selected.isNotEmpty()) finish(true)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun finish(send: Boolean) {
        val adapter = adapter ?: return
        // The result is set on both paths, so even a cancel reports the last position and
        // selection to the caller.
        val intent = Intent().putExtra(RESULT_POSITION, binding.viewPager.getCurrentItem())
            .putParcelableArrayListExtra(RESULT_SELECTED, ArrayList(adapter.selected))
        setResult(if (send) Activity.RESULT_OK else Activity.RESULT_CANCELED, intent)
        // Send finishes without the reverse animation; cancel finishes from the exit animation's
        // end action.
        if (send) finish() else runTransitionAnimation(false)
    }

    /**
     * A one-shot pre-draw listener runs the enter animation once the pager has its size and screen
     * position, which the scale and offset maths need; returning true lets that first frame draw.
     */
    private fun setupTransition() {
        // Setup enter transition
        binding.viewPager.getViewTreeObserver()
            .addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    binding.viewPager.getViewTreeObserver().removeOnPreDrawListener(this)
                    runTransitionAnimation(true)
                    return true
                }
            })
    }

    private fun runTransitionAnimation(enterFullscreen: Boolean) {
        val viewPager = binding.viewPager
        // On exit the bars come back through the non-fullscreen flags before the pager shrinks.
        if (!enterFullscreen) setSystemUiVisibility(false)
        val adapter = adapter
        if (adapter != null) adapter.onTransitionStarted()

        // Determine if we want to run an animation based on orientation, and if we do,
        // grab the original rect to animate from.
        val intent = intent
        // Only an enter with unchanged orientation zooms from the anchor rect; otherwise left and
        // top stay 0 and the pager scales around its centre. Exit therefore never returns to the
        // rect.
        val origOrientation: Int = intent.getIntExtra(ARG_TRANSITION_ANCHOR_ORIENTATION, Configuration.ORIENTATION_UNDEFINED)
        val currentOrientation: Int = getResources().getConfiguration().orientation
        val animateFromRect = enterFullscreen && origOrientation == currentOrientation
        val rect = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            intent.extras?.getParcelable(ARG_TRANSITION_ANCHOR) as Rect?
        } else {
            // The anchor rect is required on both enter and exit and throws if absent.
            intent.extras?.getParcelable(ARG_TRANSITION_ANCHOR, Rect::class.java)
        } ?: throw IllegalStateException("Required value was null.")

        // Target alpha for the background fade: 255 on enter, 0 on exit.
        val alpha = if (enterFullscreen) 0xff else 0
        val left = if (animateFromRect) rect.left else 0
        val top = if (animateFromRect) rect.top else 0

        // Calculate the deltas and scale values necessary to start our animation.
        val w = rect.width()
        val h = rect.height()
        val deltaY: Float
        val deltaX: Float
        val scaleX: Float
        val scaleY: Float
        val loc = IntArray(2)
        viewPager.getLocationOnScreen(loc)
        // Example: anchor (100,200)-(400,500) and the pager at screen (0,0), 1080x1920,
        // untranslated, give deltaX 100, deltaY 200, scaleX 300/1080≈0.28, scaleY 300/1920≈0.16;
        // with the pivot at 0,0 the shrunk pager covers the rect exactly.
        deltaX = left - loc[0] + viewPager.getTranslationX()
        deltaY = top - loc[1] + viewPager.getTranslationY()
        // max(1f, …) keeps the divisor non-zero if the pager has not been laid out.
        scaleX = w / Math.max(1f, viewPager.getWidth().toFloat())
        scaleY = h / Math.max(1f, viewPager.getHeight().toFloat())
        if (animateFromRect) {
            viewPager.pivotX = 0f
            viewPager.pivotY = 0f
        } else {
            viewPager.pivotX = viewPager.width / 2f
            viewPager.pivotY = viewPager.height / 2f
        }
        // Only the enter path presets the pager to the anchor state; the exit animates from
        // wherever the pager currently is, to alpha 0.3.
        if (enterFullscreen) {
            viewPager.scaleX = if (enterFullscreen) scaleX else 1f
            viewPager.scaleY = if (enterFullscreen) scaleY else 1f
            viewPager.translationX = if (enterFullscreen) deltaX else 0f
            viewPager.translationY = if (enterFullscreen) deltaY else 0f
            binding.toolbar.setAlpha(if (enterFullscreen) 0f else 1f)
        }
        val interpolator = if (enterFullscreen) DecelerateInterpolator() else AccelerateInterpolator()
        binding.viewPager.animate()
            .setDuration(TRANSITION_DURATION)
            .scaleX(if (enterFullscreen) 1f else scaleX)
            .scaleY(if (enterFullscreen) 1f else scaleY)
            .translationX(if (enterFullscreen) 0f else deltaX)
            .translationY(if (enterFullscreen) 0f else deltaY)
            .alpha(if (enterFullscreen) 1f else 0.3f)
            .setInterpolator(interpolator)
            .withEndAction {
                if (enterFullscreen) {
                    this.adapter?.onTransitionCompleted()
                } else {
                    finish()
                    overridePendingTransition(0, 0)
                }
            }
            .start()
        // On exit the toolbar slides up by its own height and fades out. No duration is set here,
        // so the animator's default duration applies.
        binding.toolbar.animate()
            .translationY(if (enterFullscreen) 0f else -binding.toolbar.height.toFloat())
            .alpha(if (enterFullscreen) 1f else 0f)
            .setInterpolator(interpolator)
            .start()
        // Animates ColorDrawable's alpha property, fading the black backdrop in on enter and out
        // on exit.
        val anim = ObjectAnimator.ofInt(backgroundDrawable, "alpha", alpha).setDuration(
            TRANSITION_DURATION.toLong())
        anim.interpolator = interpolator
        anim.start()
    }

    private fun changeUiVisibility(show: Boolean) {
        // A request for the current state is ignored. true slides the toolbar up by its bottom
        // edge, then sets it GONE and applies the fullscreen flags; false places it off-screen,
        // makes it visible and slides it down to 0.
        if (uiHidden == show) return
        // Cancelling may run the previous listener's cancel path, which can set the toolbar GONE;
        // the VISIBLE set below comes after this and undoes that.
        pendingUiVisibilityAnimation?.cancel()
        uiHidden = show
        val y1 = if (show) 0f else -binding.toolbar.bottom.toFloat()
        val y2 = if (show) -binding.toolbar.bottom.toFloat() else 0f
        val interpolator = if (show) AccelerateInterpolator() else DecelerateInterpolator()
        binding.toolbar.translationY = y1
        binding.toolbar.visibility = View.VISIBLE
        val anim = binding.toolbar.animate()
            .translationY(y2)
            .setInterpolator(interpolator)
            .setDuration(TRANSITION_DURATION)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    onAnimationFinish()
                }

                override fun onAnimationCancel(animation: Animator) {
                    onAnimationFinish()
                }

                private fun onAnimationFinish() {
                    pendingUiVisibilityAnimation = null
                    if (show) {
                        binding.toolbar.visibility=View.GONE
                    }
                }

                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        pendingUiVisibilityAnimation = anim
        setSystemUiVisibility(show)
        anim.start()
    }

    @Suppress("DEPRECATION")
    private fun setSystemUiVisibility(show: Boolean) {
        val decorView = window.decorView
        decorView.systemUiVisibility = if (show) {
            // true hides the status and navigation bars in sticky immersive mode; both branches
            // keep the layout-stable and layout-fullscreen flags, so content stays laid out under
            // the bars and does not jump.
            View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        decorView.requestLayout()
    }

    private val mediaLoaderListener: Listener = object : Listener {
        // A loader without a result cursor is shown as an empty list.
        override fun onBucketLoadFinished(data: MediaCursor?) = updateOnLoadFinished(data ?: MediaCursor(0))
        override fun onMediaLoadFinished(data: MediaCursor?) = updateOnLoadFinished(data ?: MediaCursor(0))
    }

    private fun updateOnLoadFinished(data: MediaCursor) {
        adapter?.setData(data)
        // Each load result resets the pager to the originally clicked position, including any
        // later reload of the same bucket.
        binding.viewPager.setCurrentItem(intent.getIntExtra(ARG_POSITION, 0), false)
        updateTitle()
    }

    private fun updateTitle() {
        val adapter = adapter ?: return
        val selected = adapter.selected.size
        val maxSelectedCount = adapter.maxSelectedCount
        supportActionBar?.apply {
            val title: CharSequence
            // Example: 2 selected with no max (below 1) shows "2"; 2 of a max of 5 uses the
            // formatted count string; with none selected the bucket title is shown, or the root
            // name if there is no title.
            if (selected > 0) {
                title =
                    if (maxSelectedCount < 1) selected.toString()
                    else resources.getString(R.string.mediapicker_selected_count, selected,
                        maxSelectedCount)
            } else {
                title = intent.getStringExtra(ARG_TITLE)
                    ?: resources.getString(R.string.mediapicker_root_name)
            }
            setTitle(title)
        }
        // Rebuilds the menu so the send item's enabled state follows the new selection.
        invalidateOptionsMenu()
    }

    private val adapterListener: PreviewPickerAdapter.Listener = object : PreviewPickerAdapter.Listener {
        override fun onToggleUiVisibility() = changeUiVisibility(!uiHidden)
        // The hidden flag is passed on as changeUiVisibility's show argument, so true slides the
        // toolbar away.
        override fun onSetUiVisibility(hidden: Boolean) = changeUiVisibility(hidden)
        override fun onSelectionUpdated(count: Int) = updateTitle()
        // Dismissal from the adapter runs the same cancel path with its exit animation.
        override fun onDismiss() = finish(false)
    }
}
