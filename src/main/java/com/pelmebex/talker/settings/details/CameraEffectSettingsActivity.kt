/*
 * Lets the user choose a camera background effect (none, blur or a stored image) while a live
 * selfie preview shows the result. On creation it turns off the active call's camera, remembers
 * whether it was on, and turns it back on in onDestroy only if it was. The grid's adapter
 * positions run: no-effect tile, blur tile, the stored images, then an add tile. Subtracting 2
 * gives the relative indexes matched against the POSITION constants. Clicks go through
 * switchToEffect, which records the choice, passes it to CameraFrameEffect and refreshes the
 * preview. Adding and removing images run on the main coroutine with setBusy blocking clicks, and
 * inflateItems reloads the list and clears the busy state.
 */
package com.pelmebex.talker.settings.details

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cocosw.bottomsheet.BottomSheet
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityCameraEffectSettingsBinding
import com.pelmebex.talker.databinding.ViewCameraEffectItemBinding
import com.pelmebex.talker.main.details.videocalls.SelfieView

import ellevio.settings
import ellevio.mango.vkcalls.VideoCalls
import ellevio.mango.vkcalls.effects.BackgroundImageEffect
import ellevio.mango.vkcalls.effects.BackgroundImagesStorage
import ellevio.mango.vkcalls.effects.CameraFrameEffect
import ellevio.singletons.MediaPicker
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.item
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.utils.configureBackNavigation
import ellevio.utils.dpToPx
import ellevio.utils.getNameTag
import ellevio.utils.hasPermission
import ellevio.utils.launchOnMain
import ellevio.utils.notifyDataSetChanged

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class CameraEffectSettingsActivity : AppCompatActivity() {

    companion object {
        fun intent(context: Context) = Intent(context, CameraEffectSettingsActivity::class.java)
        private val TAG = this::class.getNameTag()
    }

    private val videoCalls: VideoCalls = Injekt.get()

    /**
     * These are indexes after subtracting 2 from the adapter position. POSITION_ADD is a getter,
     * so it follows the current list: with 3 images it is 3, which is adapter position 5, the last
     * of 6.
     */
    private val POSITION_NO_EFFECT = -2
    private val POSITION_BLUR = -1
    private val POSITION_ADD get() = items.size

    /**
     * Set only when a call is active at creation; onDestroy restores the camera only when this is
     * true.
     */
    private var hadCameraOn = false

    /**
     * isBusy makes onItemClick ignore taps; hasBusyItem makes the add tile show its busy state
     * instead of the plus icon.
     */
    private var isBusy = false
    private var hasBusyItem = false

    private lateinit var views: ActivityCameraEffectSettingsBinding
    private var items: List<BackgroundImagesStorage.Item> = listOf()

    private lateinit var selfieView: SelfieView

    private lateinit var blurredPreview: Bitmap

    /**
     * 0 is no effect, 1 is blur and 2 is an image identified by selectedImageId, matching the
     * click and highlight mappings below.
     */
    private var selectedBackground = 0
    private var selectedImageId: String? = null

    /**
     * Two columns, vertical; also used to map a clicked view back to its adapter position.
     */
    private val gridLayoutManager = GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)
    private val adapter = object : RecyclerView.Adapter<CameraEffectItemViewHolder>() {

        override fun getItemCount(): Int {
            return items.size + 3 // + NO EFFECT + BLUR + ADD IMAGE
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CameraEffectItemViewHolder {
            val viewItem = ViewCameraEffectItemBinding.inflate(layoutInflater, parent, false)
            // Each tile is half the measured grid width minus 8dp, with a 320:240 aspect. For
            // example, a 1000px grid with 8dp = 24px gives 488px wide and 366px high.
            val itemWidth = ((views.grid.measuredWidth - dpToPx(8))) / 2
            viewItem.root.layoutParams?.apply {
                width = itemWidth
                height = (240 * itemWidth) / 320
                viewItem.root.layoutParams = this
            }
            return CameraEffectItemViewHolder(viewItem, itemsListener)
        }

        override fun onBindViewHolder(holder: CameraEffectItemViewHolder, position: Int) {
            val pos = position - 2
            // getOrNull yields null for -2, -1 and items.size, so item is non-null only for real
            // image tiles.
            val item = items.getOrNull(pos)
            when (pos) {
                POSITION_NO_EFFECT -> holder.bind(R.drawable.mds_not_interested)
                POSITION_BLUR -> holder.bind(blurredPreview, R.string.videocall_change_background_blur)
                POSITION_ADD -> if (hasBusyItem) holder.bindBusy() else holder.bind(R.drawable.mds_plus)
                else -> item?.preview?.let { holder.bind(it) }
            }
            // Image tiles light up only when an image effect is selected and the ids match; the
            // add tile never does.
            val isHighlighted = when (pos) {
                POSITION_NO_EFFECT -> selectedBackground == 0
                POSITION_BLUR -> selectedBackground == 1
                POSITION_ADD -> false
                else -> selectedBackground == 2 && selectedImageId == item?.id
            }
            holder.highlight(isHighlighted)
        }
    }

    private val itemsListener = object : CameraEffectItemViewHolder.Listener {
        override fun onItemClick(viewHolder: CameraEffectItemViewHolder) {
            // Taps are dropped while busy; long-press below has no such check.
            if (isBusy) return
            val position = gridLayoutManager.getPosition(viewHolder.itemView)
            if (position == RecyclerView.NO_POSITION) return
            val pos = position - 2
            when (pos) {
                POSITION_NO_EFFECT -> switchToEffect(0)
                POSITION_BLUR -> switchToEffect(1)
                POSITION_ADD -> addImageFromGallery()
                else -> {
                    val item = items.getOrNull(pos)
                    if (item != null) switchToEffect(2, item)
                }
            }
        }

        override fun onItemLongClick(viewHolder: CameraEffectItemViewHolder) {
            val position = gridLayoutManager.getPosition(viewHolder.itemView)
            if (position == RecyclerView.NO_POSITION) return
            val pos = position - 2
            // Only USER-type images offer deletion; other types and the fixed tiles return without
            // showing the sheet.
            val item = items.getOrNull(pos)?.takeIf {
                it.type == BackgroundImagesStorage.ItemType.USER
            } ?: return
            BottomSheet.Builder(this@CameraEffectSettingsActivity, R.style.BottomSheet_StyleDialog)
                .item(R.drawable.icon_delete2, R.string.action_delete)
                .listener { _, which ->
                    when (which) {
                        R.string.action_delete -> removeImage(item)
                    }
                }
                .build()
                .show()
        }
    }

    /**
     * Registered as a field initializer, because activity-result launchers must be registered
     * before the activity is started; a null uri means nothing was picked.
     */
    private val imagePicker = MediaPicker.pickSingleFromGallery(this) { uri ->
        if (uri != null) {
            addImage(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Orientation is locked to portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The call's camera is released while this screen drives its own preview.
        videoCalls.activeCall?.let { activeCall ->
            hadCameraOn = activeCall.isCameraOn
            activeCall.isCameraOn = false
        }

        views = ActivityCameraEffectSettingsBinding.inflate(layoutInflater)
        setContentView(views.root)

        adjustActivityInsets(
            statusBarStyle = StatusStyle.dark,
            topBound = views.toolbar,
            horizontalBound = views.root,
            navigationBarStyle = NavigationStyle.light
        )
        views.toolbar.configureBackNavigation(this)

        selfieView = SelfieView(views.selfieView, this)
        selfieView.showPlaceholder = false
        selfieView.showButtons = false

        // Decoded once and reused as the preview bitmap of the blur tile.
        blurredPreview = BitmapFactory.decodeResource(resources, R.drawable.camera_background_blur)

        selectedBackground = settings.appSettings.calls.cameraBackground
        selectedImageId = settings.appSettings.calls.cameraBackgroundImageId

        with (views.grid) {
            setHasFixedSize(true)
            layoutManager = gridLayoutManager
            adapter = this@CameraEffectSettingsActivity.adapter
            itemAnimator = null
        }

        // The spinner stays visible until the first inflateItems finishes loading.
        views.grid.isVisible = false
        views.busy.isVisible = true
        inflateItems(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (hadCameraOn) {
            videoCalls.activeCall?.isCameraOn = hadCameraOn
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart turns the preview camera on unconditionally; onResume repeats it only with the
        // CAMERA permission, and onPause turns it off.
        selfieView.cameraOn = true
    }

    override fun onResume() {
        super.onResume()
        if (hasPermission(Manifest.permission.CAMERA)) {
            selfieView.cameraOn = true
        }
    }

    override fun onPause() {
        super.onPause()
        selfieView.cameraOn = false
    }

    private fun inflateItems(scrollToSelection: Boolean = false) {
        // Loads the stored images, clears busy, swaps in the list (empty on null) and redraws. The
        // scroll is posted to the root view so it runs after the new items are laid out.
        launchOnMain {
            val images = BackgroundImageEffect.storage.items()
            setBusy(false)
            views.busy.isVisible = false
            views.grid.isVisible = true
            items = images ?: listOf()
            adapter.notifyDataSetChanged()
            if (scrollToSelection) {
                views.root.post { scrollToSelection() }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return true
    }

    private fun setBusy(isBusy: Boolean, hasBusyItem: Boolean = false) {
        // Does nothing when the busy flag is unchanged, so hasBusyItem is only updated on a real
        // transition.
        if (this.isBusy == isBusy) return
        this.isBusy = isBusy
        this.hasBusyItem = isBusy && hasBusyItem
        adapter.notifyDataSetChanged()
    }

    private fun scrollToSelection() {
        // When no image effect is selected itemId is null; if no item id matches, the grid scrolls
        // to the top. Otherwise image index 3 scrolls to adapter position 5, offset by 80dp.
        val itemId = if (selectedBackground == 2) selectedImageId else null
        val index = items.indexOfFirst { it.id == itemId }
        if (index == -1) gridLayoutManager.scrollToPosition(0)
        else gridLayoutManager.scrollToPositionWithOffset(index + 2, -dpToPx(80))
    }

    private fun addImageFromGallery() {
        imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    private fun switchToEffect(type: Int) {
        switchToEffect(type, null)
    }

    private fun switchToEffect(type: Int, image: BackgroundImagesStorage.Item?) {
        selectedBackground = type
        selectedImageId = image?.id
        adapter.notifyDataSetChanged(adapter.itemCount)
        // The choice is applied to the frame effect first, then the preview is told to pick it up.
        CameraFrameEffect.changeSettings(type, image)
        selfieView.updateCameraEffect()
    }

    private fun addImage(uri: Uri) {
        launchOnMain {
            // The add tile shows its busy state, and the grid scrolls to the last position (the
            // add tile) so the spinner is in view while the image is stored.
            setBusy(true, true)
            gridLayoutManager.scrollToPositionWithOffset(adapter.itemCount - 1, -dpToPx(80))
            val item = BackgroundImageEffect.storage.addUserImage(uri)
            // Reloads the list, which also clears busy, then selects the newly stored item.
            inflateItems(true)
            switchToEffect(2, item)
        }
    }

    private fun removeImage(item: BackgroundImagesStorage.Item) {
        launchOnMain {
            setBusy(true, false)
            // A selected image being deleted is deselected first, falling back to no effect.
            if (selectedImageId == item.id) {
                switchToEffect(0)
            }
            BackgroundImageEffect.storage.removeUserImage(item)
            // Reloads without scrolling so the grid keeps its place after a deletion.
            inflateItems()
        }
    }
}
