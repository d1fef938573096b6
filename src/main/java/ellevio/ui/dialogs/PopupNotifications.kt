/*
 * Shows a stack of notification cards in a popup window at the top of an activity. add builds a
 * Notification record, appends it to the notifications list and adds a PopupNotificationView,
 * tagged with its id, to a vertical layout created on first use, then shows the popup if it is
 * hidden. Dismissal by id, by expiry or by an upward swipe removes the record at once and then
 * animates the view out and detaches it. Once the list is empty, the window is dismissed after a
 * short delay. Timed work runs through uiHandler and the layout's own message queue.
 */
package ellevio.ui.dialogs

import android.animation.Animator
import android.animation.LayoutTransition
import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.PopupWindow
import kotlin.math.abs

import ellevio.ui.elements.BoundLinearLayout
import ellevio.ui.elements.PopupNotificationView
import ellevio.utils.dpToPx
import ellevio.utils.getNameTag
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.uiHandler

class PopupNotifications : PopupWindow(null, MATCH_PARENT, WRAP_CONTENT) {
    companion object {
        private val TAG = getNameTag(this::class)
        /**
         * Shared default for any callback a caller leaves out; invoking it does nothing.
         */
        private val NO_ACTION = { }
        /**
         * Milliseconds used for the layout transition, the slide-out and snap-back animations, and
         * the delay before the window is dismissed.
         */
        private const val ANIMATION_DURATION = 100L
    }
    private var contentLayout: LinearLayout? = null
    /**
     * Live notifications in insertion order; each entry is matched to its view through the id
     * stored in the view tag.
     */
    private var notifications = mutableListOf<Notification>()
    /**
     * Both tasks are kept as fields so removeCallbacks can cancel the pending copy before it is
     * posted again.
     */
    private val clearExpiredTask = Runnable { clearExpired() }
    private val dismissTask = Runnable { dismiss() }
    /**
     * Stores the notification id in the view tag so findViewWithTag can locate the card; the
     * getter throws if the tag is not an Int.
     */
    private var PopupNotificationView.notificationId: Int
        get() = tag as Int
        set(value) {
            tag = value
        }
    fun add(context: Activity, id: Int, timeout: Long = -1, title: CharSequence?, text: CharSequence?,
            showIntent: () -> Unit = NO_ACTION, positiveRes: Int = -1, positiveIntent: () -> Unit = NO_ACTION,
            negativeRes: Int = -1, negativeIntent: () -> Unit = NO_ACTION) {
        ensureLayout(context)
        // Replacing any entry with the same id keeps ids unique in the list, so dismiss and the
        // tag lookup each hit one card.
        dismiss(id)
        // A timeout of 5000 added at time T gives expireAt T + 5000; zero or negative timeouts
        // give null, which clearExpired never removes.
        val expireAt = if (timeout > 0) {
            System.currentTimeMillis() + timeout
        } else {
            null
        }
        val notification = Notification(id, expireAt, title, text, positiveRes, negativeRes, showIntent, positiveIntent,
                negativeIntent)
        notifications.add(notification)
        addNotificationView(notification)
        // Sweeps right away so an already-passed deadline is removed and the new deadline is
        // scheduled.
        clearExpired()
        if (!isShowing) {
            // Anchors the popup to the first child of the activity's content view, at the top edge
            // and centred horizontally.
            showAtLocation((context.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0),
                    Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 0)
        }
    }
    /**
     * Does nothing for an unknown id; otherwise the record goes at once while the view is removed
     * only after its exit animation.
     */
    fun dismiss(id: Int) {
        val i = notifications.indexOfFirst { it.id == id }
        if (i == -1) {
            return
        }
        val notification = notifications.removeAt(i)
        removeNotificationView(notification.id)
    }
    private fun clearExpired() {
        val time = System.currentTimeMillis()
        // An explicit iterator allows entries to be removed during the loop without a concurrent
        // modification error.
        val it = notifications.listIterator()
        while (it.hasNext()) {
            val notification = it.next()
            val expireAt = notification.expireAt
            if (expireAt != null && time > expireAt) {
                removeNotificationView(notification.id)
                it.remove()
            }
        }
        // Schedule the next check for the earliest remaining expiration
        val nextExpireAt = notifications.minOfOrNull { it.expireAt ?: Long.MAX_VALUE } ?: Long.MAX_VALUE
        // Entries without expiry count as Long.MAX_VALUE, so nothing is scheduled when none
        // expire; deadlines T+2000 and T+5000 checked at T schedule the next sweep in about 2000
        // ms.
        if (nextExpireAt != Long.MAX_VALUE) {
            uiHandler.removeCallbacks(clearExpiredTask)
            uiHandler.postDelayed(clearExpiredTask, nextExpireAt - System.currentTimeMillis())
        }
    }
    private fun ensureLayout(context: Context) {
        // Built once on the first add and then reused, keeping the context of that first activity.
        if (contentLayout != null) {
            return
        }
        contentLayout = BoundLinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            layoutBound.boundWidth = dpToPx(480)
            // Clipping is turned off so cards sliding upward can still draw outside the layout
            // bounds.
            clipChildren = false
            clipToPadding = false
            setPadding(paddingLeft, paddingTop, paddingRight, dpToPx(16))
            layoutTransition = LayoutTransition().apply {
                setDuration(ANIMATION_DURATION)
                // Removal already runs its own fade-and-slide animation in removeNotificationView
                // before the view is detached.
                disableTransitionType(LayoutTransition.DISAPPEARING)
            }
        }
        contentView = contentLayout
    }
    private fun addNotificationView(notification: Notification) {
        val contentLayout = contentLayout ?: return
        // Cancels a pending window dismissal, so a card added while the last one is leaving keeps
        // the popup open.
        contentLayout.removeCallbacks(dismissTask)
        val view = PopupNotificationView(contentLayout.context)
        view.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            setMargins(dpToPx(16), dpToPx(16), dpToPx(16), 0)
        }
        view.title(notification.title).text(notification.text).positiveButton(notification.positiveRes,
                notification.positiveIntent).negativeButton(notification.negativeRes, notification.negativeIntent)
        view.notificationId = notification.id
        view.setOnClickOnceListener { notification.showIntent() }
        view.setOnTouchListener(noticeTouchListener)
        contentLayout.addView(view)
    }
    private fun removeNotificationView(notificationId: Int) {
        val contentLayout = contentLayout ?: return
        // Returns quietly when no view carries this id.
        val view = contentLayout.findViewWithTag<PopupNotificationView>(notificationId) ?: return
        // Fades the card and slides it up by 1.3 times its height, e.g. 130 px for a 100 px card.
        view.animate().setDuration(ANIMATION_DURATION).alpha(0F).translationY(-view.measuredHeight * 1.3F)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(v: Animator) {}
                    override fun onAnimationEnd(v: Animator) {
                        contentLayout.removeView(view)
                        dismissIfEmpty()
                    }
                    override fun onAnimationRepeat(v: Animator) {}
                    // A cancelled animation detaches the view the same way, so no card is left
                    // half faded.
                    override fun onAnimationCancel(v: Animator) {
                        contentLayout.removeView(view)
                        dismissIfEmpty()
                    }
                }).start()
    }
    /**
     * The delay gives the last card's exit animation time to finish before the window closes.
     */
    internal fun dismissIfEmpty() {
        val contentLayout = contentLayout ?: return
        if (notifications.isNotEmpty()) {
            return
        }
        contentLayout.removeCallbacks(dismissTask)
        contentLayout.postDelayed(dismissTask, ANIMATION_DURATION)
    }
    // Lets the user swipe a notification up to dismiss it
    private val noticeTouchListener = object : View.OnTouchListener {
        // One shared field, since every card uses this same listener.
        private var startY = 0F
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (v !is PopupNotificationView) {
                return false
            }
            // rawY is in screen coordinates, so moving the card with translationY does not skew
            // the drag distance.
            val y = event.rawY
            val dy = y - startY
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    startY = y
                }
                MotionEvent.ACTION_MOVE -> {
                    // minOf clamps downward drags to 0, so the card only moves up.
                    v.translationY = minOf(dy, 0F)
                }
                MotionEvent.ACTION_UP -> {
                    // Dragging up past half the card's height dismisses it; a 200 px card needs dy
                    // below -100.
                    if (dy < -v.measuredHeight / 2F) {
                        dismiss(v.notificationId)
                    } else {
                        v.animate().setDuration(ANIMATION_DURATION).translationY(0F).start()
                        // A release within touch slop counts as a tap and is forwarded to
                        // performClick, since this listener consumes every event.
                        if (abs(dy) < ViewConfiguration.get(v.context).scaledTouchSlop) {
                            v.performClick()
                        }
                    }
                }
            }
            return true
        }
    }
    /**
     * Values captured from one add call; expireAt is an absolute wall-clock time in milliseconds,
     * or null for no expiry.
     */
    private class Notification(val id: Int, val expireAt: Long?, val title: CharSequence?, val text: CharSequence?,
                               val positiveRes: Int, val negativeRes: Int,
                               val showIntent: () -> Unit, val positiveIntent: () -> Unit,
                               val negativeIntent: () -> Unit)
}
