/*
 * Shows a full-screen photo pager fed by a data source that callers register in a static id map,
 * because the Intent carries only the id, not the object. show registers the source and starts the
 * activity with the system animation turned off. onCreate looks the source up, builds the pager
 * adapter and, on first creation, zooms the pager out from the caller's anchor rectangle. Toolbar
 * hide and show requests from the adapter go through changeUiVisibility, and closing runs the
 * reverse zoom before finish. onDestroy closes and unregisters the source unless the activity is
 * only being recreated.
 */
package ellevio.media

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.MediaPhotoViewerActivityBinding
import java.io.Serializable
import kotlin.math.max
import ellevio.singletons.MediaLoader
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.configureBackNavigation
import ellevio.utils.setSystemUiVisibility

class PhotoViewerActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra keys, read back in onCreate, onDestroy and runTransitionAnimation.
         */
        private const val ARG_DATASOURCE_ID = "arg1"
        private const val ARG_CURRENT_ID = "arg2"
        private const val ARG_CURRENT_LOCAL_ID = "arg3"
        private const val ARG_TRANSITION_ANCHOR_ORIENTATION = "arg4"
        private const val ARG_TRANSITION_ANCHOR = "arg5"

        /**
         * Length in milliseconds of the pager and background animations in runTransitionAnimation.
         */
        const val TRANSITION_DURATION = 300L

        // Data sources handed to the viewer, keyed by the id passed in ARG_DATASOURCE_ID
        private var nextId = 1
        /**
         * Kept in the companion, so entries survive recreation of the activity but not the end of
         * the process, in which case onCreate finds no entry and finishes.
         */
        private val dataSources = LinkedHashMap<Int, PhotoViewerDataSource>(1)

        private fun putDataSource(ds: PhotoViewerDataSource): Int {
            // Ids start at 1 and only grow, so -1 (the default onCreate and onDestroy use when the
            // extra is missing) never matches an entry.
            val id = nextId++
            dataSources[id] = ds
            return id
        }

        private fun getDataSource(id: Int): PhotoViewerDataSource? = dataSources[id]

        private fun removeDataSource(id: Int): PhotoViewerDataSource? = dataSources.remove(id)

        /**
         * Takes Any so both show overloads share one path. A Fragment with no context returns
         * without starting anything, and any type other than Fragment or Activity throws.
         */
        private fun showImpl(
            activityOrFragment: Any,
            dataSource: PhotoViewerDataSource,
            currentId: Long?,
            currentLocalId: String?,
            transitionAnchor: Rect?
        ) {
            val context: Context
            val isFragment = if (activityOrFragment is Fragment) { context = activityOrFragment.context ?: return; true }
                else if (activityOrFragment is Activity) { context = activityOrFragment; false }
                else throw IllegalArgumentException("activityOrFragment is not an activity or a fragment")
            // Stored so runTransitionAnimation can ignore the anchor when the viewer opens in a
            // different orientation, where the screen rectangle would not line up.
            val anchorOrientation = context.resources.configuration.orientation
            val target = Intent(context, PhotoViewerActivity::class.java)
                .putExtra(ARG_DATASOURCE_ID, putDataSource(dataSource))
                .putExtra(ARG_CURRENT_ID, currentId as Serializable?)
                .putExtra(ARG_CURRENT_LOCAL_ID, currentLocalId)
                .putExtra(ARG_TRANSITION_ANCHOR_ORIENTATION, anchorOrientation)
                .putExtra(ARG_TRANSITION_ANCHOR, transitionAnchor)
            // overridePendingTransition(0, 0) turns off the system window animation, so the zoom
            // in runTransitionAnimation is the only visible transition.
            if (isFragment) {
                val fragment = activityOrFragment as Fragment
                fragment.startActivity(target)
                fragment.activity?.overridePendingTransition(0, 0)
            } else if (activityOrFragment is Activity) {
                activityOrFragment.also {
                    it.startActivity(target)
                    it.overridePendingTransition(0, 0)
                }
            }
        }

        fun show(activity: Activity, dataSource: PhotoViewerDataSource, currentId: Long?, currentLocalId: String?, transitionAnchor: Rect?) =
            showImpl(activity, dataSource, currentId, currentLocalId, transitionAnchor)

        fun show(fragment: Fragment, dataSource: PhotoViewerDataSource, currentId: Long?, currentLocalId: String?, transitionAnchor: Rect?) =
            showImpl(fragment, dataSource, currentId, currentLocalId, transitionAnchor)
    }

    private lateinit var binding: MediaPhotoViewerActivityBinding
    /**
     * Callbacks check isInitialized because onCreate returns before assigning this when the data
     * source id is unknown.
     */
    private lateinit var adapter: PhotoViewerAdapter

    private var dataSource: PhotoViewerDataSource? = null
    /**
     * Shared by the adapter and previewRoot; its alpha (0 to 255) fades in and out with the
     * transition.
     */
    private var backgroundDrawable = ColorDrawable(Color.BLACK)
    /**
     * Running toolbar animation from changeUiVisibility, cancelled when a new request arrives so
     * two animations never drive translationY at once.
     */
    private var pendingUiVisibilityAnimation: ViewPropertyAnimator? = null
    private var uiHidden = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MediaPhotoViewerActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        adjustActivityInsets(
            StatusStyle.dark,
            topBound = binding.toolbar,
            navigationBarStyle = NavigationStyle.dark
        )

        binding.toolbar.configureBackNavigation(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = finishWithAnimation()
        })

        // Passes the bar and cutout insets to the adapter with top forced to 0, so only left,
        // right and bottom reach it. Insets that arrive before the adapter exists are dropped, and
        // insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.viewPager) { _, insets ->
            if (this::adapter.isInitialized) {
                adapter.insets = insets.getInsets(WindowInsetsCompat.Type.systemBars() + WindowInsetsCompat.Type.displayCutout()).let {
                    Rect(it.left, 0, it.right, it.bottom)
                }
            }
            insets
        }

        // With no registered source, for example after the process was restarted and the map is
        // empty, the activity finishes at once and the rest of onCreate is skipped.
        dataSource = getDataSource(intent.getIntExtra(ARG_DATASOURCE_ID, -1)) ?: return finish()
        adapter = PhotoViewerAdapter(this, binding.viewPager, binding.toolbar, backgroundDrawable)
            .also {
                it.listener = adapterListener
                binding.viewPager.adapter = it
                it.setData(
                    data = dataSource,
                    currentId = intent.getLongExtra(ARG_CURRENT_ID, -1).takeUnless { it == -1L },
                    currentLocalId = intent.getStringExtra(ARG_CURRENT_LOCAL_ID)
                )
            }
        title = ""
        binding.previewRoot.background = backgroundDrawable
        // On recreation the new drawable keeps its default full alpha and no entry animation runs.
        // On first creation it starts transparent and fades in.
        if (savedInstanceState == null) {
            backgroundDrawable.alpha = 0
            setupTransition()
        }
    }

    override fun onDestroy() {
        binding.viewPager.adapter = null
        // Detaches the adapter from its data before the source may be closed below.
        if (this::adapter.isInitialized) adapter.setData(null, null, null)
        // This viewer owns its data source: it is closed and dropped from the map here, unless the
        // activity is being recreated for a configuration change.
        val dataSourceId = intent.getIntExtra(ARG_DATASOURCE_ID, -1)
        if (!isChangingConfigurations) {
            getDataSource(dataSourceId)?.close()
            removeDataSource(dataSourceId)
        }
        super.onDestroy()
    }

    override fun onPause() {
        MediaLoader.clearCache(this)
        if (this::adapter.isInitialized) adapter.onPause()
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // No menu until a data source is set. A resource id of -1 inflates nothing, but the method
        // still returns true.
        val menuResourceId = dataSource?.menuResourceId ?: return false
        if (menuResourceId != -1) menuInflater.inflate(menuResourceId, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home finishes directly, without the closing animation used for back.
        if (item.itemId == android.R.id.home) {
            finish(); return true
        }
        if (!this::adapter.isInitialized) return false
        // Pauses the adapter, then gives the data source the first chance to handle the action for
        // the current item. With no current item the method returns false.
        adapter.currentItem?.let {
            adapter.onPause()
            if (dataSource?.handleViewerAction(item.itemId, this, it) ?: false) {
                return true
            }
        } ?: return false
        return super.onOptionsItemSelected(item)
    }

    /**
     * Built during construction, so it already exists when onCreate hands it to the adapter. The
     * title is formatted with index + 1 and count, so index 0 of 5 is passed as 1 and 5.
     */
    private val adapterListener = object : PhotoViewerAdapter.Listener {
        override fun onToggleUiVisibility() = changeUiVisibility(!uiHidden)
        override fun onSetUiVisibility(hidden: Boolean) = changeUiVisibility(hidden)
        override fun onItemChanged(item: PhotoViewerItem, index: Int, count: Int) {
            title = resources.getString(R.string.mediapicker_selected_count, index + 1, count)
            supportActionBar?.subtitle = item?.timestamp
        }
        override fun onDismiss() = finishWithAnimation()
    }

    private fun finishWithAnimation() = runTransitionAnimation(false)

    /**
     * Waits for the first pre-draw, when the pager is measured and laid out, because
     * runTransitionAnimation needs its size and screen position. The listener removes itself so it
     * fires only once.
     */
    private fun setupTransition() {
        binding.viewPager.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                binding.viewPager.viewTreeObserver.removeOnPreDrawListener(this)
                runTransitionAnimation(true)
                return true
            }
        })
    }

    /**
     * Opening places the pager on the anchor and animates it to normal size, fades the background
     * from 0 to 255 and slides the toolbar in. Closing animates the pager back to the anchor at
     * alpha 0.3, then finishes.
     */
    private fun runTransitionAnimation(opening: Boolean) {
        val view = binding.viewPager
        // Passes false, the same value changeUiVisibility passes when the UI is shown.
        if (!opening) window.setSystemUiVisibility(false)

        if (this::adapter.isInitialized) adapter.onTransitionStarted()

        val extras = intent.extras
        val anchorRect = (if (extras == null) null
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) extras.getParcelable<Rect>(ARG_TRANSITION_ANCHOR)
            else extras.getParcelable(ARG_TRANSITION_ANCHOR, Rect::class.java)) ?: Rect()
        // The anchor is only usable in the orientation it was captured in
        val hasAnchor = intent.getIntExtra(ARG_TRANSITION_ANCHOR_ORIENTATION, 0) == resources.configuration.orientation &&
            anchorRect.width() != 0 && anchorRect.height() != 0

        // Without a usable anchor the size is 0, so the pager scales up from nothing around its
        // centre.
        val startX = if (hasAnchor) anchorRect.left else 0
        val startY = if (hasAnchor) anchorRect.top else 0
        val startWidth = if (hasAnchor) anchorRect.width() else 0
        val startHeight = if (hasAnchor) anchorRect.height() else 0
        val pos = IntArray(2)
        view.getLocationOnScreen(pos)
        // Turns the anchor's screen position into an offset from where the pager is laid out. For
        // example, anchor left 100 with the pager at screen x 0 and translationX 0 gives 100.
        val startTranslationX = (startX - pos[0]) + view.translationX
        val startTranslationY = (startY - pos[1]) + view.translationY
        // Scale that shrinks the pager to the anchor size: a 270 px anchor over a 1080 px pager
        // gives 0.25. max(1F, ...) avoids dividing by zero when the pager has no size yet.
        val startScaleX = startWidth / max(1F, view.width.toFloat())
        val startScaleY = startHeight / max(1F, view.height.toFloat())

        // A top-left pivot keeps the scaled pager's corner on the anchor's corner.
        if (hasAnchor) {
            view.pivotX = 0F
            view.pivotY = 0F
        } else {
            view.pivotX = view.width / 2F
            view.pivotY = view.height / 2F
        }

        // Only opening sets the start state; closing animates from wherever the pager currently
        // is.
        if (opening) {
            view.scaleX = if (opening) startScaleX else 1F
            view.scaleY = if (opening) startScaleY else 1F
            view.translationX = if (opening) startTranslationX else 0F
            view.translationY = if (opening) startTranslationY else 0F
        }

        val interpolator = if (opening) DecelerateInterpolator() else AccelerateInterpolator()
        view.animate()
            .setDuration(TRANSITION_DURATION)
            .scaleX(if (opening) 1F else startScaleX)
            .scaleY(if (opening) 1F else startScaleY)
            .translationX(if (opening) 0F else startTranslationX)
            .translationY(if (opening) 0F else startTranslationY)
            .alpha(if (opening) 1F else 0.3F)
            .setInterpolator(interpolator)
            .withEndAction {
                // Closing calls finish only after the animation ends, and turns off the system
                // exit animation again.
                if (opening) {
                    if (this::adapter.isInitialized) adapter.onTransitionCompleted()
                } else {
                    finish()
                    overridePendingTransition(0, 0)
                }
            }
            .start()

        // The toolbar starts one height above its place and fully transparent.
        if (opening) {
            binding.toolbar.translationY = (if (opening) -binding.toolbar.height else 0).toFloat()
            binding.toolbar.alpha = (if (opening) 0F else 1F)
        }
        // No duration is set here, so the toolbar uses the animator's default length rather than
        // TRANSITION_DURATION.
        binding.toolbar.animate()
            .translationY((if (opening) 0 else -binding.toolbar.height).toFloat())
            .alpha((if (opening) 1F else 0F))
            .setInterpolator(interpolator)
            .start()

        // Animates ColorDrawable.setAlpha through the property name "alpha".
        ObjectAnimator.ofInt(backgroundDrawable, "alpha", if (opening) 255 else 0)
            .setDuration(TRANSITION_DURATION)
            .apply {
                setInterpolator(interpolator)
                start()
            }
    }

    private fun changeUiVisibility(hidden: Boolean) {
        // Repeated requests for the current state are ignored.
        if (uiHidden == hidden) return
        // Cancelling runs the old listener's finish step with its own hidden value, which may set
        // GONE. That is why visibility is set to VISIBLE only after this call.
        pendingUiVisibilityAnimation?.cancel()
        uiHidden = hidden
        binding.toolbar.also {
            // Moves by the toolbar's bottom edge, so a hidden toolbar sits fully above the screen.
            val startTranslation = (if (hidden) 0 else -it.bottom).toFloat()
            val endTranslation = (if (hidden) -it.bottom else 0).toFloat()
            val interpolator = if (!hidden) DecelerateInterpolator() else AccelerateInterpolator()
            it.translationY = startTranslation
            // Visible for both directions so the slide can be seen; hiding sets GONE only when the
            // animation ends or is cancelled.
            it.visibility = View.VISIBLE
            pendingUiVisibilityAnimation = it.animate()
                .translationY(endTranslation)
                .setInterpolator(interpolator)
                .setDuration(300L)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) = onAnimationFinish()
                    override fun onAnimationCancel(animation: Animator) = onAnimationFinish()
                    private fun onAnimationFinish() {
                        pendingUiVisibilityAnimation = null
                        if (hidden) it.visibility = View.GONE
                    }
                    override fun onAnimationRepeat(animation: Animator) {}
                })
            // System bars follow the same hidden flag as the toolbar.
            window.setSystemUiVisibility(hidden)
            pendingUiVisibilityAnimation!!.start()
        }
    }
}
