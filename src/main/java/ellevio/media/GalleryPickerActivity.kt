/*
 * Runs a media picker that first lists albums and then the items of one album, while carrying one
 * shared selection between screens. The root instance loads the album list; tapping an album
 * starts another instance of this same activity with the album id, label and current selection,
 * and its result hands the updated selection back. Inside an album, tapping an item opens
 * PreviewPickerActivity; its result either replaces the selection or ends the whole chain with
 * RESULT_OK. MediaLoaderCallback delivers cursors to updateOnLoadFinished, and the adapter holds
 * the selection, the cap and the cell size, all of which the title and menu read.
 */
package ellevio.media

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.MediapickerGalleryPickerActivityBinding
import ellevio.singletons.MediaLoader
import ellevio.singletons.MediaLoaderCallback
import ellevio.singletons.MediaPicker
import ellevio.utils.ActivityWithResult
import ellevio.utils.absoluteFileFromUri
import ellevio.utils.addOnBackPressed
import ellevio.utils.putExtraSafely
import ellevio.utils.requirePermissions
import ellevio.utils.updateMediaToolbarMetrics

class GalleryPickerActivity : ActivityWithResult () {

    companion object {

        /**
         * Builds the launch intent for the root album list: no album and no prior selection, so
         * onNewIntent will call openBucketsList.
         */
        fun intent(
            context: Context,
            mediaType: MediaPicker.MediaType,
            maxSelectedCount: Int,
            noPreview: Boolean,
            customSendTitle: Int? = null
        ) =
            Intent(context, GalleryPickerActivity::class.java)
                .putExtraSafely(ARG_MEDIA_TYPE, mediaType)
                .putExtra(ARG_MAX_SELECTED_COUNT, maxSelectedCount)
                .putExtra(ARG_NO_PREVIEW, noPreview)
                .putExtra(ARG_SEND_TITLE, customSendTitle)

        /**
         * Builds the intent for one album's screen. The selection is copied into an ArrayList so
         * the child starts with what the parent already chose; bucketId and label must both be
         * present or the child falls back to the album list.
         */
        fun intent(
            context: Context,
            selected: List<MediaLoaderCallback.ItemData>,
            bucketId: String,
            bucketLabel: String,
            mediaType: MediaPicker.MediaType,
            maxSelectedCount: Int,
            noPreview: Boolean,
            customSendTitle: Int?
        ) =
            Intent(context, GalleryPickerActivity::class.java)
                .putParcelableArrayListExtra(ARG_SELECTED, ArrayList(selected))
                .putExtra(ARG_BUCKET_ID, bucketId)
                .putExtra(ARG_BUCKET_LABEL, bucketLabel)
                .putExtraSafely(ARG_MEDIA_TYPE, mediaType)
                .putExtra(ARG_MAX_SELECTED_COUNT, maxSelectedCount)
                .putExtra(ARG_NO_PREVIEW, noPreview)
                .putExtra(ARG_SEND_TITLE, customSendTitle)

        /**
         * Reads the selection that finish(send) packed into a child's result. The typed getter is
         * used from API 33 on and the deprecated one below it. Missing extras or a missing list
         * make checkNotNull throw IllegalStateException instead of returning an empty list.
         */
        fun resultSelected(intent: Intent): ArrayList<MediaLoaderCallback.ItemData> {
            val extras = intent.extras
            val selected = if (extras == null) {
                null
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION")
                extras.getParcelableArrayList<MediaLoaderCallback.ItemData>(RESULT_SELECTED)
            } else {
                extras.getParcelableArrayList(RESULT_SELECTED, MediaLoaderCallback.ItemData::class.java)
            }
            return checkNotNull(selected)
        }

        private const val ARG_SELECTED = "arg2"
        private const val ARG_MAX_SELECTED_COUNT = "arg1"
        private const val ARG_BUCKET_ID = "arg3"
        private const val ARG_BUCKET_LABEL = "arg4"
        private const val ARG_MEDIA_TYPE = "arg5"
        private const val ARG_NO_PREVIEW = "arg6"
        private const val ARG_SEND_TITLE = "arg7"
        private const val RESULT_SELECTED = "res2"
        /**
         * Request codes let onActivityResult2 tell a preview result from a child album result.
         */
        private const val REQUEST_SELECT_IN_PREVIEW = 1
        private const val REQUEST_SELECT_IN_BUCKET = 2
        /**
         * Passed to the adapter with each cursor so it knows whether rows are albums or media
         * items; the value also picks the list margins.
         */
        private const val LOADER_ID_BUCKETS = 0
        private const val LOADER_ID_ITEMS = 1

    }

    private lateinit var binding: MediapickerGalleryPickerActivityBinding
    /**
     * Starts with one column; updateSpanCount sets the real count before any data is shown.
     */
    private val galleryLayout = GridLayoutManager(this, 1)
    private val galleryAdapter = GalleryAdapter()
    private val mediaLoader = MediaLoaderCallback()
    private var mediaType = MediaPicker.MediaType.IMAGE
    /**
     * Label of the open album, or null on the album list. Null-ness decides the title, send-button
     * visibility, span count, back behaviour and whether the loader cache is cleared on finish.
     */
    private var currentAlbum: String? = null
    private var noPreview = false
    private var customSendTitle: Int? = null

    /**
     * Routes adapter clicks into navigation: album taps start a child screen, item taps either
     * finish at once or open a preview.
     */
    private val galleryAdapterListener = object : GalleryAdapter.Listener {

        override fun onBucketClick(bucketId: String, label: String) {
            val intent = intent(
                this@GalleryPickerActivity, galleryAdapter.selected, bucketId, label,
                mediaType, galleryAdapter.maxSelectedCount, noPreview, customSendTitle)
            // The child gets the current selection and cap, and sends its own selection back under
            // REQUEST_SELECT_IN_BUCKET.
            startActivityForResult2(intent, REQUEST_SELECT_IN_BUCKET)
        }

        override fun onItemClicked(bucketId: String, position: Int) {
            // With preview turned off and the adapter reporting selectionNotAvailable, one tap
            // picks the item and ends the picker with RESULT_OK. A position with no data is
            // ignored.
            if (noPreview && galleryAdapter.selectionNotAvailable) {
                val item = galleryAdapter.getData(position) ?: return
                galleryAdapter.selected.add(item)
                finish(true)
            } else {
                onShowFullscreen(bucketId, position)
            }
        }

        override fun onShowFullscreen(bucketId: String, position: Int) {
            // Only works inside an album, and only for a cell that is laid out; off-screen
            // positions do nothing.
            val currentAlbum = currentAlbum ?: return
            val view = binding.recyclerView.layoutManager?.findViewByPosition(position) ?: return
            val origin = IntArray(2)
            view.getLocationOnScreen(origin)
            // Screen rectangle of the tapped thumbnail, e.g. origin (40, 300) and a 270×270 cell
            // give Rect(40, 300, 310, 570), handed to the preview as its start window.
            val window = Rect(origin[0], origin[1], origin[0] + view.width, origin[1] + view.height)
            val intent = PreviewPickerActivity.intent(
                this@GalleryPickerActivity, bucketId, currentAlbum, position,
                galleryAdapter.selected, window, mediaType, galleryAdapter.maxSelectedCount, customSendTitle)
            startActivityForResult2(intent, REQUEST_SELECT_IN_PREVIEW)
            // Zero animations turn off the default transition, so only the preview's own
            // transition from the rectangle is seen.
            overridePendingTransition(0, 0)
        }

        override fun onSelectionUpdated(count: Int) {
            updateTitle()
        }

    }

    private val mediaLoaderListener = object : MediaLoaderCallback.Listener {

        // A loader without a result cursor is shown as an empty list.
        override fun onBucketLoadFinished(data: MediaLoaderCallback.MediaCursor?) {
            updateOnLoadFinished(LOADER_ID_BUCKETS, data ?: MediaLoaderCallback.MediaCursor(0))
        }

        override fun onMediaLoadFinished(data: MediaLoaderCallback.MediaCursor?) {
            updateOnLoadFinished(LOADER_ID_ITEMS, data ?: MediaLoaderCallback.MediaCursor(0))
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MediapickerGalleryPickerActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Preset so that leaving without an explicit result reports cancel with no data.
        setResult(Activity.RESULT_CANCELED)
        val toolbar = binding.toolbar
        setSupportActionBar(binding.toolbar)
        toolbar.setNavigationIcon(ellevio.video.R.drawable.abc_ic_ab_back_material)
        toolbar.updateMediaToolbarMetrics()

        // Back and the toolbar home button share backPressed.
        addOnBackPressed { backPressed() }

        binding.recyclerView.also {
            it.layoutManager = galleryLayout
            it.adapter = galleryAdapter
            it.clipToPadding = false
            it.setHasFixedSize(true)
        }

        // Requested permissions depend on API level: 34+ also asks for the user-selected media
        // access, 33 asks for image and video, older levels ask for external storage.
        val permissions = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> listOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> listOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO)
            else -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        requirePermissions(permissions, 0)

        // Reads the launch intent through the same path used for new intents, so setup happens
        // once per delivered intent.
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        if (intent == null)
            return

        // The media type arrives in a nested bundle under the same key; an absent or unreadable
        // value falls back to IMAGE.
        val typeBundle = intent.getBundleExtra(ARG_MEDIA_TYPE)
        val type = if (typeBundle == null) {
            null
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            @Suppress("DEPRECATION")
            typeBundle.getSerializable(ARG_MEDIA_TYPE) as? MediaPicker.MediaType
        } else {
            typeBundle.getSerializable(ARG_MEDIA_TYPE, MediaPicker.MediaType::class.java)
        }
        mediaType = type ?: MediaPicker.MediaType.IMAGE
        galleryAdapter.listener = galleryAdapterListener
        val extras = intent.extras
        val items = if (extras == null) {
            null
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            @Suppress("DEPRECATION")
            extras.getParcelableArrayList<MediaLoaderCallback.ItemData>(ARG_SELECTED)
        } else {
            extras.getParcelableArrayList(ARG_SELECTED, MediaLoaderCallback.ItemData::class.java)
        }
        // Defaults when extras are absent: empty selection, cap of 1 and preview enabled.
        galleryAdapter.selected = items ?: ArrayList()
        galleryAdapter.maxSelectedCount = intent.getIntExtra(ARG_MAX_SELECTED_COUNT, 1)
        this.noPreview = intent.getBooleanExtra(ARG_NO_PREVIEW, false)
        // -1 stands for no custom send title; a null Int extra is missing from getIntExtra's view,
        // so it also reads back as -1 and becomes null.
        this.customSendTitle = intent.getIntExtra(ARG_SEND_TITLE, -1).let { if (it == -1) null else it }

        mediaLoader.onAttach(this, mediaLoaderListener)

        val bucketId = intent.getStringExtra(ARG_BUCKET_ID)
        val bucketLabel = intent.getStringExtra(ARG_BUCKET_LABEL)

        // Both album id and label are needed to open one album; otherwise the album list is
        // loaded.
        if (bucketId != null && bucketLabel != null) {
            openBucket(bucketId, bucketLabel)
        } else {
            openBucketsList()
        }

    }

    override fun onDestroy() {
        // Detached before super so no load callback reaches this screen after it is torn down.
        mediaLoader.onDetach()
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        binding.toolbar.updateMediaToolbarMetrics()
        // Orientation decides the column count, so the grid is rebuilt on rotation.
        updateSpanCount()
    }

    private fun backPressed() {
        // In an album, the selection is returned with RESULT_CANCELED so the parent keeps what was
        // chosen here; on the album list the preset cancel with no data is kept.
        if (currentAlbum != null) {
            finish(false)
        } else {
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.mediapicker_picker, menu)
        val action = menu.findItem(R.id.action_send)
        customSendTitle?.let { action.setTitle(it) }
        // Send shows only inside an album where selection is available, and is enabled only when
        // something is selected; the lower alpha dims the disabled icon.
        action.isVisible = currentAlbum != null && !galleryAdapter.selectionNotAvailable
        val isEnabled = galleryAdapter.selected.isNotEmpty()
        action.isEnabled = isEnabled
        action.icon?.alpha = if (isEnabled) 0xFF else 0x82
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        when (item.itemId) {
            android.R.id.home -> {
                backPressed()
                true
            }
            R.id.action_send -> {
                // A tap with nothing selected is consumed but ends nothing.
                if (galleryAdapter.selected.isNotEmpty()) {
                    finish(true)
                }
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    /**
     * The result always carries the selection, even on cancel, which is how parents and
     * onActivityResult2 restore it. The last selected item is also stored as MediaPicker's latest
     * captured file and URI.
     */
    private fun finish(send: Boolean) {
        val result = Intent()
            .putParcelableArrayListExtra(RESULT_SELECTED, ArrayList(galleryAdapter.selected))
        setResult(if (send) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        galleryAdapter.selected.lastOrNull()?.also {
            val capture = absoluteFileFromUri(this, it.uri)
            MediaPicker.latestCapturedFile = capture
            MediaPicker.latestCapturedUri = Uri.fromFile(capture)
        }
        finish()
        // Only the album-list screen clears the loader cache, so child album screens leave it for
        // the parent still running.
        if (currentAlbum == null) {
            MediaLoader.clearCache(this)
        }
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_SELECT_IN_PREVIEW) {
            // A result without data leaves the current selection untouched.
            data ?: return
            val position = PreviewPickerActivity.resultPosition(data)
            val selected = PreviewPickerActivity.resultSelected(data)
            galleryAdapter.selected = selected
            // RESULT_OK means the user sent from the preview, so this screen finishes with send
            // and passes the result up the chain; otherwise the grid redraws the new selection and
            // scrolls back to the item last seen in the preview.
            if (resultCode == Activity.RESULT_OK) {
                finish(true)
            } else {
                galleryAdapter.notifyDataSetChanged()
                binding.recyclerView.layoutManager?.scrollToPosition(position)
                updateTitle()
            }
        } else if (requestCode == REQUEST_SELECT_IN_BUCKET) {
            data ?: return
            val selected = resultSelected(data)
            galleryAdapter.selected = selected
            // A child album that sent makes this screen send too, so one send closes every stacked
            // picker screen.
            if (resultCode == Activity.RESULT_OK) {
                finish(true)
            } else {
                galleryAdapter.notifyDataSetChanged()
                updateTitle()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reloads through onNewIntent on the first granted media permission and stops, so one
        // grant triggers one reload. Mismatched array sizes are ignored.
        if (grantResults.size == permissions.size) {
            for ((i, permission) in permissions.withIndex()) {
                val result = grantResults[i]
                when (permission) {
                    Manifest.permission.READ_EXTERNAL_STORAGE -> {
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            onNewIntent(intent)
                            break
                        }
                    }
                    Manifest.permission.READ_MEDIA_IMAGES -> {
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            onNewIntent(intent)
                            break
                        }
                    }
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED -> {
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            onNewIntent(intent)
                            break
                        }
                    }
                }
            }
        }
    }

    private fun updateTitle() {
        val count = galleryAdapter.selected.size
        val maxCount = galleryAdapter.maxSelectedCount
        // Album list shows the root name; with a selection, a cap below 1 shows only the count
        // (e.g. "3"), otherwise the formatted count and cap such as 3 of 10; with no selection,
        // the album label.
        supportActionBar?.title = when {
            currentAlbum == null -> {
                resources.getString(R.string.mediapicker_root_name)
            }
            count > 0 -> {
                if (maxCount < 1) {
                    "$count"
                } else {
                    resources.getString(R.string.mediapicker_selected_count, count, maxCount)
                }
            }
            else -> {
                currentAlbum ?: resources.getString(R.string.mediapicker_root_name)
            }
        }
        // Rebuilds the menu so the send button's visibility and enabled state follow the new
        // selection.
        invalidateOptionsMenu()
    }

    private fun openBucketsList() {
        // Cleared before updateSpanCount, which reads it to choose the album-list layout.
        currentAlbum = null
        updateSpanCount()
        mediaLoader.loadBuckets(mediaType)
    }

    private fun openBucket(bucketId: String, label: String) {
        // Set before updateSpanCount so the denser media grid is chosen.
        currentAlbum = label
        updateSpanCount()
        mediaLoader.loadBucket(bucketId, mediaType)
    }

    private fun updateSpanCount() {
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val isMedia = currentAlbum != null
        // Columns: album items 6 landscape or 4 portrait, album list 4 landscape or 2 portrait.
        val spanCount = when {
            isMedia && isLandscape -> 6
            isMedia -> 4
            isLandscape -> 4
            else -> 2
        }
        // Cell size is half of one column's width, e.g. a 1080 px wide portrait album list gives
        // 1080 / 2 / 2 = 270 px; the adapter uses it as scaleToSize.
        val width = resources.displayMetrics.widthPixels / spanCount / 2
        galleryAdapter.scaleToSize = width
        galleryLayout.spanCount = spanCount
    }

    private fun updateOnLoadFinished(loaderId: Int, data: MediaLoaderCallback.MediaCursor) {
        // A missing cursor has already been swapped for an empty MediaCursor(0), so data is never
        // null here.
        galleryAdapter.setData(loaderId, data)
        val padding =
            if (loaderId == LOADER_ID_BUCKETS) resources.getDimensionPixelOffset(R.dimen.mediapicker_buckets_list_padding)
            else resources.getDimensionPixelOffset(R.dimen.mediapicker_media_list_padding)
        // Margins apply only when the layout params support them; assigning the params back makes
        // the new margins take effect.
        binding.recyclerView.layoutParams = binding.recyclerView.layoutParams.also {
            if (it is ViewGroup.MarginLayoutParams) {
                it.setMargins(padding, padding, padding, padding)
            }
        }
        updateEmptyState()
        updateTitle()
    }

    private fun updateEmptyState() {
    }

}
