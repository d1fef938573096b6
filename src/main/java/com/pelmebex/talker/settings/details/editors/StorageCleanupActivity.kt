/*
 * A settings screen that shows how much cached attachment storage each category uses, lets the
 * user choose categories to delete, and sets a cache size limit with a slider. On each resume the
 * stats are reset to null, a shimmer placeholder is shown and FileTransferService is asked to
 * measure. The service answers through cleanupListener, which stores usageStats and rebuilds the
 * usage bars and option rows, sorted by size. Toggling a category recomputes the selected total.
 * Confirming a clear shows a busy cover until the service reports the cleanup is done. The
 * listener is registered in onCreate and removed in onDestroy.
 */
package com.pelmebex.talker.settings.details.editors

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityStorageCleanupBinding
import kotlin.math.sign
import ellevio.db.FileTransfer.CacheType
import ellevio.messenger.FileTransferService
import ellevio.singletons.Log
import ellevio.ui.dsl.ReferenceValueOption
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.TAG
import ellevio.utils.breakInDebug
import ellevio.utils.configureBackNavigation
import ellevio.utils.createThemedYesNo
import ellevio.utils.formatFileSize
import ellevio.utils.formatFileSizeFloat
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.getNameTag
import ellevio.utils.setOnClickOnceListener
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class StorageCleanupActivity : BaseSettingsPageActivity(), FileTransferService.Listener {
    override val settingsName = R.string.settings_attachments_storage_usage

    private val fileTransferService: FileTransferService = injekt.get()

    private lateinit var binding: ActivityStorageCleanupBinding

    /**
     * Byte limits whose indices match slider positions 0 to 3; for example 512000 * 1024 gives
     * 524,288,000 bytes and 1048576 * 1024 gives 1,073,741,824 bytes.
     */
    private val limits = arrayOf(
        512000 * 1024L,
        1048576 * 1024L,
        3145728 * 1024L,
        5242880 * 1024L
    )

    /**
     * Null means not measured yet; it drives the placeholder and the empty summary texts in
     * applyUsageStats and applySelectedSum.
     */
    private var usageStats: FileTransferService.CachedStats? = null

    /**
     * configure runs before applyUsageStats, so the options already have their click handlers and
     * initial selection when the first render happens with null stats.
     */
    override fun inflateSettings() {
        binding = ActivityStorageCleanupBinding.inflate(layoutInflater).also {
            setContentView(it.root)
            adjustActivityInsets(
                StatusStyle.dark,
                it.scrollView, it.toolbar, it.bottomSeparator,
                navigationBarStyle = NavigationStyle.settings
            )
        }.also {
            it.toolbar.configureBackNavigation(this)
        }
        configure()
        applyUsageStats()
    }

    override fun saveSettings() {
        settings.attachments.apply {
            // For example, progress 2 saves 3,221,225,472 bytes, while any position outside 0..3
            // makes getOrNull return null and is saved as -1.
            cacheLimit = limits.getOrNull(binding.maxSlider.progress) ?: -1L
        }
        super.saveSettings()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with removeListener in onDestroy, so service callbacks stop reaching this
        // activity's binding once it is destroyed.
        fileTransferService.addListener(cleanupListener)
    }

    override fun onDestroy() {
        fileTransferService.removeListener(cleanupListener)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the numbers are measured again after returning to the screen
        // instead of reusing older stats.
        measureUsageStats()
    }

    override fun backPressed() {
        super.backPressed()
        // After the base back handling, asks the service to trim the cache to the configured
        // limit.
        fileTransferService.cleanupCacheByLimit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // The toolbar home button goes through the same back path, and true marks the event as
        // consumed.
        android.R.id.home -> backPressed().let { true }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Sets the option's initial selection and icon, then toggles both on each click and refreshes
     * the selected total; every category starts selected by default.
     */
    private fun configure(
        option: ReferenceValueOption,
        @DrawableRes checked: Int,
        @DrawableRes unchecked: Int,
        initSelected: Boolean = true
    ) = option.let {
        it.isSelected = initSelected
        it.iconResource = if (it.isSelected) checked else unchecked
        it.onClicked {
            it.isSelected = !it.isSelected
            it.iconResource = if (it.isSelected) checked else unchecked
            applySelectedSum()
        }
    }

    private fun configure() {
        binding.apply {
            // Slider position for the stored limit; "no limit" is stored as -1
            maxSlider.progress = settings.attachments.cacheLimit.let { limit ->
                when (limit) {
                    -1L -> 5
                    else -> limits.indexOfLast { it <= limit }
                        .let {
                            // indexOfLast picks the largest preset not above the stored limit, so
                            // a stored 2 GiB maps to index 1; a stored limit below the smallest
                            // preset gives -1, which is shown as position 1.
                            when (it) {
                                -1 -> 1
                                else -> it
                            }
                        }
                }
            }
            limit500mb.text = formatFileSize(.5f, 3)
            limit1gb.text = formatFileSize(1f, 3)
            limit3gb.text = formatFileSize(3f, 3)
            limit5gb.text = formatFileSize(5f, 3)
            limitNone.text = resources.getText(R.string.settings_attachments_limit_none)

            configure(imagesOption, R.drawable.storage_images_checked, R.drawable.storage_images_unchecked)
            configure(videoOption, R.drawable.storage_video_checked, R.drawable.storage_video_unchecked)
            configure(documentsOption, R.drawable.storage_documents_checked, R.drawable.storage_documents_unchecked)
            configure(videocallsOption, R.drawable.storage_videocalls_checked, R.drawable.storage_videocalls_unchecked)
            configure(miscOption, R.drawable.storage_misc_checked, R.drawable.storage_misc_unchecked)

            clearButton.setOnClickOnceListener {
                AlertDialog.Builder(this@StorageCleanupActivity)
                    .setMessage(R.string.settings_attachments_clear_confirm)
                    .setNegativeButton(R.string.btn_cancel) { d, _ -> d.dismiss() }
                    .setPositiveButton(R.string.settings_attachments_clear_ok) { d, _ ->
                        d.dismiss()
                        // The cache is cleared only from the positive button, after the user
                        // confirms.
                        clearCache()
                    }
                    .createThemedYesNo()
                    .show()
            }
        }
    }

    /**
     * The tag holds the category's byte count written by CategoryViewHolder; a category that is
     * not selected, or has no Long tag, counts as 0.
     */
    private fun ReferenceValueOption.getSizeIfSelected(): Long =
        tag.let {
            if (isSelected && it is Long) it
            else 0L
        }

    private fun View.configureUsageRange(
        statsMap: FileTransferService.CachedStats?,
        type: CacheType
    ) {
        // The bar's layout weight is its byte count, so widths are proportional within rangesRoot;
        // for example, 300 MB of images next to 100 MB of video gives a 3:1 split.
        val size = statsMap?.sizeByType?.get(type)?.toFloat()
        val sizeOrZero = (size ?: 0f)
        (layoutParams as? LinearLayout.LayoutParams)
            ?.also { it.weight = sizeOrZero }
            ?.let { layoutParams = it }
        // A category with a missing or zero size is hidden, so it takes no space in the bar.
        visibility = when (sizeOrZero) {
            0f -> View.GONE
            else -> View.VISIBLE
        }
    }

    private fun measureUsageStats() {
        binding.measureShimmer.startShimmerAnimation()
        usageStats = null
        applyUsageStats()
        fileTransferService.measureCacheStats()
    }

    /**
     * Pairs a category's bar view with its option row; init writes the formatted size as the
     * summary and the raw size as the tag, and order breaks ties when sorting.
     */
    private class CategoryViewHolder(
        statsMap: FileTransferService.CachedStats?,
        type: CacheType,
        val rangeView: View,
        val optionView: ReferenceValueOption,
        val order: Int,
    ) {
        val size: Long
        init {
            val typeSize = statsMap?.sizeByType?.get(type)
            size = typeSize ?: 0L
            optionView.apply {
                // The summary stays blank until stats arrive, while the tag is still set to 0.
                summary = typeSize?.formatFileSizeFloat(context) ?: ""
                tag = size
            }
        }
    }

    private fun applyUsageStats() {
        val statsMap = usageStats
        Log.d(TAG, "#cleanup apply stats: $usageStats")

        when (statsMap) {
            null -> binding.measureShimmer.startShimmerAnimation()
            else -> binding.measureShimmer.stopShimmerAnimation()
        }

        val viewHolders = arrayOf(
            CategoryViewHolder(
                statsMap,
                CacheType.IMAGES,
                binding.imagesUsed,
                binding.imagesOption,
                order = 1
            ),
            CategoryViewHolder(
                statsMap,
                CacheType.VIDEO,
                binding.videoUsed,
                binding.videoOption,
                order = 2
            ),
            CategoryViewHolder(
                statsMap,
                CacheType.DOCUMENTS,
                binding.documentsUsed,
                binding.documentsOption,
                order = 3
            ),
            CategoryViewHolder(
                statsMap,
                CacheType.VIDEOCALLS,
                binding.videocallsUsed,
                binding.videocallsOption,
                order = 4
            ),
            CategoryViewHolder(
                statsMap,
                CacheType.MISC,
                binding.miscUsed,
                binding.miscOption,
                order = 5
            ),
        )
        // Largest first, ties keep the fixed category order
        val viewHoldersBySize = viewHolders.sortedWith { o1, o2 ->
            (o2.size - o1.size).sign.takeIf { it != 0 }
                ?: (o1.order - o2.order).sign
        }
        // The sorted list is built before the views are touched, because the loops below reorder
        // the views by it.
        binding.apply {
            imagesUsed.configureUsageRange(statsMap, CacheType.IMAGES)
            videoUsed.configureUsageRange(statsMap, CacheType.VIDEO)
            documentsUsed.configureUsageRange(statsMap, CacheType.DOCUMENTS)
            videocallsUsed.configureUsageRange(statsMap, CacheType.VIDEOCALLS)
            miscUsed.configureUsageRange(statsMap, CacheType.MISC)

            // The measuring stub and the controls swap visibility, so options and the clear button
            // appear only once stats exist.
            measuringStub.visibility = if (statsMap == null) View.VISIBLE else View.GONE

            (if (statsMap != null) View.VISIBLE else View.GONE).let {
                optionsRoot.visibility = it
                clearButton.visibility = it
            }
            // Removing each range view and adding it back appends it in size order; for example,
            // images 10, video 50 and documents 50 come out as video, documents, images.
            for (viewHolder in viewHoldersBySize) {
                rangesRoot.removeView(viewHolder.rangeView)
            }
            optionsRoot.removeAllViews()
            for (viewHolder in viewHoldersBySize) {
                rangesRoot.addView(viewHolder.rangeView)
                optionsRoot.addView(viewHolder.optionView)
            }

            if (statsMap != null) {
                // Checks that the stats contain an entry for every CacheType; a gap is logged with
                // a stack trace and stops in debug builds, and the missing types are shown as
                // zero.
                if (statsMap.sizeByType.keys.size != CacheType.entries.size) {
                    (CacheType::class.getNameTag() + " isnt fully covered"
                            ).also {
                                Log.wtf("assert", it + "\n" + getCurrentStackTrace())
                                breakInDebug()
                            }
                }
            }
            // The total shown is the sum of all types, whether selected or not, and it stays blank
            // while measuring.
            storageUsed.text = (statsMap?.sizeByType?.values?.sum()
                ?.formatFileSizeFloat(this@StorageCleanupActivity) ?: "")

            applySelectedSum()
        }
    }

    private fun applySelectedSum() {
        val selected = arrayOf(
            binding.imagesOption,
            binding.videoOption,
            binding.documentsOption,
            binding.videocallsOption,
            binding.miscOption,
        )
        val size = selected.sumOf { it.getSizeIfSelected() }
        // Blank while stats are null, even though each tag still reads as 0.
        binding.clearSum.text = size.takeIf { usageStats != null }?.formatFileSizeFloat(this) ?: ""
    }

    /**
     * Collects the selected types in the fixed category order; the busy cover stays visible until
     * onCachedCleanedUp hides it.
     */
    fun clearCache() {
        binding.busyCover.setVisibility(View.VISIBLE)
        fileTransferService.cleanupCacheByType(ArrayList<CacheType>().apply {
            if (binding.imagesOption.isSelected) add(CacheType.IMAGES)
            if (binding.videoOption.isSelected) add(CacheType.VIDEO)
            if (binding.documentsOption.isSelected) add(CacheType.DOCUMENTS)
            if (binding.videocallsOption.isSelected) add(CacheType.VIDEOCALLS)
            if (binding.miscOption.isSelected) add(CacheType.MISC)
        })
    }

    private val cleanupListener = object : FileTransferService.Listener {
        override fun onCachedStats(stats: FileTransferService.CachedStats) {
            // Stores the fresh stats before redrawing, because applyUsageStats and
            // applySelectedSum read usageStats, not the parameter.
            usageStats = stats
            applyUsageStats()
        }

        override fun onCachedCleanedUp() {
            binding.busyCover.visibility = View.GONE
        }
    }
}
