/*
 * A card-styled popup with a title, body text and up to two buttons, set up by chained calls that
 * each return the view. A resource id of zero or less, or a null text, clears that part and hides
 * it. show makes the card visible and can hide it again after a timeout through a posted Runnable;
 * dismiss hides it and drops any pending timeout.
 */
package ellevio.ui.elements

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import com.pelmebex.talker.databinding.ViewPopupNotificationBinding
import ellevio.utils.dpToPx
import ellevio.utils.setOnClickOnceListener

class PopupNotificationView: CardView {
    private val views: ViewPopupNotificationBinding
    /**
     * Kept as one instance so removeCallbacks can find and cancel the same Runnable that
     * postDelayed queued.
     */
    private val dismissTask = Runnable { dismiss() }

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        views = ViewPopupNotificationBinding.inflate(LayoutInflater.from(context), this, true)

        // The inflated content fills the card's width and is as tall as its content.
        views.root.layoutParams = FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        clipChildren = true
        preventCornerOverlap = false
        cardElevation = dpToPx(10f)
        radius = dpToPx(12f)
    }

    fun title(value: CharSequence?): PopupNotificationView {
        views.notificationTitle.text = value
        views.notificationTitle.isVisible = value != null
        return this
    }

    /**
     * Ids of zero or less count as "no text": the title is cleared and hidden.
     */
    fun title(@StringRes valueResId: Int): PopupNotificationView {
        if (valueResId > 0) {
            views.notificationTitle.setText(valueResId)
        } else {
            views.notificationTitle.text = null
        }
        views.notificationTitle.isVisible = valueResId > 0
        return this
    }

    /**
     * Only null hides the text; an empty string leaves an empty but visible view.
     */
    fun text(value: CharSequence?): PopupNotificationView {
        views.notificationText.text = value
        views.notificationText.isVisible = value != null
        return this
    }

    fun text(@StringRes valueResId: Int): PopupNotificationView {
        if (valueResId > 0) {
            views.notificationText.setText(valueResId)
        } else {
            views.notificationText.text = null
        }
        views.notificationText.isVisible = valueResId > 0
        return this
    }

    /**
     * The button does not hide the popup by itself, so the callback must call dismiss if the popup
     * should close.
     */
    fun positiveButton(@StringRes valueResId: Int, callback: () -> Unit):PopupNotificationView {
        if (valueResId > 0) {
            views.notificationPositiveButton.setText(valueResId)
        } else {
            views.notificationPositiveButton.text = null
        }
        views.notificationPositiveButton.isVisible = valueResId > 0
        views.notificationPositiveButton.setOnClickOnceListener { callback() }
        return this
    }

    fun negativeButton(@StringRes valueResId: Int, callback: () -> Unit):PopupNotificationView {
        if (valueResId > 0) {
            views.notificationNegativeButton.setText(valueResId)
        } else {
            views.notificationNegativeButton.text = null
        }
        views.notificationNegativeButton.isVisible = valueResId > 0
        views.notificationNegativeButton.setOnClickOnceListener { callback() }
        return this
    }

    /**
     * A timeout of -1 means no auto-dismiss. Any other value, in milliseconds, hides the popup
     * after that delay. A pending timeout is removed first, so an earlier show cannot hide a popup
     * that was shown again.
     */
    fun show(timeout: Long = -1) {
        isVisible = true
        removeCallbacks(dismissTask)
        if (timeout != -1L) {
            postDelayed(dismissTask, timeout)
        }
    }

    fun dismiss() {
        // Drops the pending timeout so it cannot fire after a later show.
        removeCallbacks(dismissTask)
        isVisible = false
    }
}
