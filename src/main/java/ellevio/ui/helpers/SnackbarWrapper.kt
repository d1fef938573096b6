/*
 * Holds at most one Snackbar and styles it. show builds a new snackbar on the activity's root
 * layout, applies default 8dp margins and text padding, runs the configure block and then shows
 * it. The with* methods decorate the current instance and do nothing when there is none, so they
 * normally belong inside configure. The internal callback clears instance once the current
 * snackbar is dismissed.
 */
package ellevio.ui.helpers

import android.app.Activity
import android.text.SpannableStringBuilder
import android.text.style.DynamicDrawableSpan.ALIGN_CENTER
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat.getColor
import androidx.core.content.ContextCompat.getDrawable
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.pelmebex.talker.R
import com.pelmebex.talker.R.color.appOnInfo
import ellevio.utils.appendImageSpan
import ellevio.utils.dpToPx
import ellevio.utils.getRootLayout

class SnackbarWrapper {
    private val dp8 = dpToPx(8)
    private var instance: Snackbar? = null
    /**
     * Used together with isShown to skip a repeat show of the same text.
     */
    private var instanceText = ""

    private val internalCallback = object : Snackbar.Callback() {
        override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
            // show dismisses the old snackbar before assigning a new one, so a late dismissal of
            // the old one must not clear the new one.
            if (instance != transientBottomBar) return

            instance = null
            super.onDismissed(transientBottomBar, event)
        }
    }

    fun dismiss() {
        instance?.dismiss()
    }

    fun withLeftImage(imageResId: Int) {
        val current = instance ?: return
        val image = ImageView(current.context)
        image.setImageResource(imageResId)
        image.setPadding(dp8, dp8, dp8, dp8)
        val text: SnackbarContentLayout =
            current.view.findViewById<TextView>(R.id.snackbar_text).parent as SnackbarContentLayout
        // Index 0 puts the image before the text.
        text.addView(image, 0, ViewGroup.LayoutParams(WRAP_CONTENT, MATCH_PARENT))
    }

    fun withAction(actionText: CharSequence, onClick: (Snackbar, View) -> Unit) {
        val current = instance ?: return
        current.setActionTextColor(getColor(current.context, appOnInfo))
        // The handler receives the snackbar captured here, not whatever instance holds later.
        current.setAction(actionText) { onClick(current, it) }
    }

    fun withAction(actionIconResId: Int, onClick: (Snackbar, View) -> Unit) {
        val current = instance ?: return
        val actionString = SpannableStringBuilder()
        actionString.appendImageSpan(
            ImageSpan(current.context, actionIconResId, ALIGN_CENTER)
        )

        withAction(actionString, onClick)
        // The icon action takes no right text padding, while the other sides keep 8dp.
        withTextMargins(right = 0)
    }

    fun withMargins(left: Int = dp8, top: Int = dp8, right: Int = dp8, bottom: Int = dp8) {
        val current = instance ?: return
        current.view.apply {
            val lp = layoutParams
            if (lp is ViewGroup.MarginLayoutParams) {
                lp.setMargins(left, top, right, bottom)
            }

            // Reassigning layoutParams makes the view apply the changed margins.
            layoutParams = lp
        }
    }

    fun withAnchor(viewId: Int) {
        instance?.setAnchorView(viewId)
    }

    fun withAnchor(view: View) {
        instance?.setAnchorView(view)
    }

    fun withTextMargins(left: Int = dp8, top: Int = dp8, right: Int = dp8, bottom: Int = dp8) {
        val current = instance ?: return
        current.view.findViewById<TextView>(R.id.snackbar_text).setPadding(left, top, right, bottom)
    }

    fun show(activity: Activity, text: String, duration: Int, configure: SnackbarWrapper.() -> Unit) {
        // Ignore if already shown
        if (instanceText == text && instance?.isShown == true) return

        val rootLayout = getRootLayout(activity) ?: return
        // The old snackbar's dismissal is then filtered out by the check in the callback.
        dismiss()
        instance = Snackbar.make(rootLayout, text, duration).apply {
            removeCallback(internalCallback)
            addCallback(internalCallback)
            instanceText = text
            animationMode = Snackbar.ANIMATION_MODE_SLIDE

            // Allows long messages to wrap instead of being truncated.
            view.findViewById<TextView>(R.id.snackbar_text).maxLines = 20
            setTextColor(getColor(context, appOnInfo))
            view.background = getDrawable(context, R.drawable.custom_snack_background)
        }

        // Defaults are applied before configure, so configure can override them.
        withMargins()
        withTextMargins()
        configure(this)

        instance?.show()
    }

}
