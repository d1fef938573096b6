/*
 * Customizes the uCrop crop screen once the base activity has built its layout. It applies dark
 * status and navigation bar styling with the toolbar as the top inset bound, lets the crop frame
 * extend downward, and hides an image and the control and state panels.
 */
package com.pelmebex.talker.main.details.chat.media

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.pelmebex.talker.R
import com.yalantis.ucrop.UCropActivity
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets

class EllevioCropActivity : UCropActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        adjustActivityInsets(StatusStyle.dark,
                topBound = findViewById<View>(R.id.toolbar),
                navigationBarStyle = NavigationStyle.dark)

        // Removing the ABOVE rule frees the frame's bottom edge from the view it was laid out
        // above; the cast requires the frame's parent to be a RelativeLayout.
        findViewById<FrameLayout>(R.id.ucrop_frame).apply {
            (layoutParams as RelativeLayout.LayoutParams).removeRule(RelativeLayout.ABOVE)
            // Hide the first image child of the crop frame's parent
            (parent as ViewGroup).apply {
                // Stops at the first ImageView found, so any later image children stay visible.
                for (i in 0..childCount - 1) {
                    val child = getChildAt(i)
                    if (child is ImageView) {
                        child.visibility = View.GONE
                        break
                    }
                }
            }
        }
        // Either wrapper may be absent from the layout; findViewById then returns null and the
        // step is skipped.
        findViewById<View>(R.id.wrapper_controls)?.visibility = View.GONE
        findViewById<View>(R.id.wrapper_states)?.visibility = View.GONE
    }
}
