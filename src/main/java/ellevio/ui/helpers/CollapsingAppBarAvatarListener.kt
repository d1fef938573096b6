/*
 * Moves and scales an avatar view as an AppBarLayout collapses or expands. Each offset change is
 * turned into an expanded fraction, which selects one of two phases. Below the middle threshold
 * the avatar blends from a small corner position toward a shared midpoint. At or above the
 * threshold it grows toward full size and stays centred, updating that midpoint. The collapsed
 * phase therefore depends on the expanded phase having run at least once; until then the midpoint
 * is still the origin.
 */
package ellevio.ui.helpers

import android.graphics.PointF
import android.view.View
import androidx.core.view.ViewCompat
import com.google.android.material.appbar.AppBarLayout
import com.pelmebex.talker.R
import ellevio.utils.dimenValue
import kotlin.math.abs

class CollapsingAppBarAvatarListener : AppBarLayout.OnOffsetChangedListener {
    /**
     * These getters re-read the dimension resource on every access rather than caching it.
     */
    private val avatarSmallSize get() = R.dimen.small_avatar_size.dimenValue
    private val avatarMidSize get() = R.dimen.middle_avatar_size.dimenValue
    private val avatarLargeSize get() = R.dimen.large_avatar_size.dimenValue
    private val avatarSmallPadding get() = R.dimen.small_avatar_left_padding.dimenValue
    /**
     * Written only by the expanded branch and read by the collapsed branch as its interpolation
     * target.
     */
    private val avatarMidPoint = PointF()
    var avatar : View? = null

    companion object {
        private const val PERCENTAGE_SMALL_STATE = 0f
        private const val PERCENTAGE_MIDDLE_STATE = 0.56666666f
        private const val PERCENTAGE_LARGE_STATE = 1f
    }


    override fun onOffsetChanged(appBarLayout: AppBarLayout, offset: Int) {
        val avatar = this.avatar ?: return
        // Offset 0 gives 1 (fully expanded); an offset of minus totalScrollRange gives 0. With a
        // range of 300 and an offset of -150 the result is 0.5.
        val expandedPercentage = 1f - abs(offset).toFloat() / appBarLayout.totalScrollRange
        val appBarFullYSpace: Float = (appBarLayout.height - appBarLayout.paddingTop).toFloat()
        // Equals the full height minus the scrolled distance, which is the part of the bar still
        // on screen.
        val appBarHidden = appBarFullYSpace - abs(offset)

        // State 1. Mostly collapsed: avatar grows from small to middle size
        if (expandedPercentage >= PERCENTAGE_SMALL_STATE && expandedPercentage < PERCENTAGE_MIDDLE_STATE) {
            // Rescales this phase to 0..1; for example, an expanded fraction of 0.5 gives about
            // 0.88.
            val percentage = expandedPercentage / PERCENTAGE_MIDDLE_STATE
            val avatarSizeMid = avatarSmallSize + percentage * (avatarMidSize - avatarSmallSize)
            // Scale is relative to the large size, so the view is expected to be laid out at its
            // large size.
            val avatarScale = avatarSizeMid / avatarLargeSize
            // In right-to-left layouts the padding is measured from the right edge, so the
            // avatar's own width is subtracted.
            val avatarposx = if (ViewCompat.getLayoutDirection(appBarLayout) == ViewCompat.LAYOUT_DIRECTION_LTR)
                avatarSmallPadding
            else
                appBarLayout.width - avatarSmallPadding - avatar.width
            // Places the avatar vertically centred in the band that is still visible below the
            // scrolled distance.
            val avatarposy = appBarFullYSpace - appBarHidden + (appBarHidden - avatar.height) / 2
            avatar.animate()
                .scaleX(avatarScale)
                .scaleY(avatarScale)
                .x(avatarposx + percentage * (avatarMidPoint.x - avatarposx))
                .y(avatarposy + percentage * (avatarMidPoint.y - avatarposy))
                .setDuration(0)
                .start()
        }

        // State 2. Mostly expanded: avatar grows from middle to large size, centered
        else {
            // Maps the upper range onto 0..1; for example, an expanded fraction of 0.78 gives
            // about 0.49.
            val percentage = (expandedPercentage - PERCENTAGE_MIDDLE_STATE) / (PERCENTAGE_LARGE_STATE - PERCENTAGE_MIDDLE_STATE)
            val avatarSizeLarge = avatarMidSize + percentage * (avatarLargeSize - avatarMidSize)
            val avatarScale = avatarSizeLarge / avatarLargeSize
            avatarMidPoint.x = (appBarLayout.width - avatar.width) / 2f // center horizontally
            avatarMidPoint.y = appBarFullYSpace - appBarHidden + (appBarHidden - avatar.height) / 2
            avatar.animate()
                .scaleX(avatarScale)
                .scaleY(avatarScale)
                .x(avatarMidPoint.x)
                .y(avatarMidPoint.y)
                .setDuration(0)
                .start()
        }
    }
}
