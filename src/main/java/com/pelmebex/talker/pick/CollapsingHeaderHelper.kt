/*
 * Moves and scales a profile header as an AppBarLayout collapses. Each offset change maps the
 * scroll to a factor from 1 (expanded) to 0 (collapsed). The header, avatar and names are then
 * placed along straight lines between their collapsed and expanded values. All changes apply
 * instantly through zero-duration animations.
 */
package com.pelmebex.talker.pick

import android.content.res.Resources
import android.graphics.PointF
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import com.google.android.material.appbar.AppBarLayout
import com.pelmebex.talker.R

class CollapsingHeaderHelper(
    val resources: Resources,
    val header: ViewGroup,
    val avatar: View,
    val names: ViewGroup,
    val toolbarShadow: View?,
    val resourceType: Int
) : AppBarLayout.OnOffsetChangedListener {
    /**
     * Header position when collapsed; endPoint is the expanded one. Both are recomputed on every
     * offset change.
     */
    private val startPoint = PointF()
    private val endPoint = PointF()

    /**
     * These getters re-read resources on every access and return pixels.
     */
    private val avatarSmallSize: Float
        get() = resources.getDimension(R.dimen.small_avatar_size)

    private val avatarMaxSize: Float
        get() = resources.getDimension(R.dimen.roster_avatar_size)

    private val headerLeftPadding: Float
        get() = resources.getDimension(R.dimen.actionbar_avatar_horizontal_margin)

    private val spacingH: Float
        get() = resources.getDimension(R.dimen.items_spacing)

    private val spacingV: Float
        get() = resources.getDimension(R.dimen.items_spacing)

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Example: an offset of -150 with a 300 scroll range gives 0.5.
        val alphaFactor =
            1 - Math.abs(verticalOffset).toFloat() / appBarLayout.totalScrollRange.toFloat()
        val appBarLayoutHeight = (appBarLayout.height - appBarLayout.paddingTop).toFloat()
        val appBarLayoutScroll = appBarLayoutHeight - Math.abs(verticalOffset).toFloat()
        // The shadow shows only when the bar is fully collapsed.
        toolbarShadow?.visibility = if (alphaFactor == 0f) View.VISIBLE else View.INVISIBLE
        startPoint.x = if (ViewCompat.getLayoutDirection(appBarLayout) == ViewCompat.LAYOUT_DIRECTION_LTR) {
            headerLeftPadding
        } else {
            0f
        }
        // Centers the taller of avatar and names in the part of the bar still visible below the
        // scrolled-off amount.
        startPoint.y = appBarLayoutHeight - appBarLayoutScroll + (appBarLayoutScroll -
                Math.max(avatar.height, names.height)) / 2
        endPoint.x = spacingH
        // The expanded spot sits one avatar size plus spacing above the bar's bottom, raised by
        // half of any extra height the names have.
        endPoint.y = appBarLayoutHeight - avatarMaxSize - spacingV -
                Math.max(0f, names.height - avatarMaxSize) / 2
        // Only SCREEN_NORMAL moves the header sideways; other types keep its x.
        if (resourceType == SCREEN_NORMAL) {
            header
                .animate()
                .x(startPoint.x + (endPoint.x - startPoint.x) * alphaFactor)
                .y(startPoint.y + (endPoint.y - startPoint.y) * alphaFactor)
                .setDuration(0)
                .start()
        } else {
            header
                .animate()
                .y(startPoint.y + (endPoint.y - startPoint.y) * alphaFactor)
                .setDuration(0)
                .start()
        }
        // The scale runs from small/max when collapsed to 1 when expanded. With 40 and 80 px it is
        // 0.5 collapsed and 0.75 at factor 0.5.
        val avatarDeltaY =
            (avatarSmallSize + (avatarMaxSize - avatarSmallSize) * alphaFactor) / avatarMaxSize
        avatar
            .animate()
            .scaleX(avatarDeltaY)
            .scaleY(avatarDeltaY)
            .setDuration(0)
            .start()
        // The names slide from beside the small avatar when collapsed to textShiftMin when
        // expanded, shrinking to 80% as they collapse.
        val textShiftMax = avatarSmallSize + spacingH + (spacingH - names.width * 0.2f) / 2
        val textShiftMin = if (ViewCompat.getLayoutDirection(appBarLayout) == ViewCompat.LAYOUT_DIRECTION_LTR) {
            avatarMaxSize + spacingH
        } else {
            0f
        }
        names
            .animate()
            .scaleX(0.8f + 0.2f * alphaFactor)
            .scaleY(0.8f + 0.2f * alphaFactor)
            .x(textShiftMax + (textShiftMin - textShiftMax) * alphaFactor)
            .setDuration(0)
            .start()
    }

    companion object {
        val SCREEN_NORMAL = 0
        val SCREEN_LARGE = 1
    }
}
