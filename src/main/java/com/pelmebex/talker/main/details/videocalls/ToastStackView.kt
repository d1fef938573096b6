package com.pelmebex.talker.main.details.videocalls

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.ScrollView
import com.pelmebex.talker.databinding.ViewToastStackBinding
import ellevio.utils.getNameTag
import kotlin.math.max

class ToastStackView : ScrollView {
    companion object {
        val TAG = this::class.getNameTag()
    }

    interface Delegate {
        /**
         * Required to bind information to [toast].
         * The Stack is empty when this callback is called in the first addition.
         */
        fun bindToast(toast: ToastStackItem)

        /**
         * Required to unbind unused views on [toast].
         */
        fun unbindToast(toast: ToastStackItem)
    }

    private val views: ViewToastStackBinding
    private val toasts = mutableListOf<ToastStackItemHolder>()

    /**
     * A [Delegate] to customize.
     */
    var delegate: Delegate? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)
    constructor(context: Context, set: AttributeSet?, defStyleAttr: Int) : super(context, set, defStyleAttr) {
        val views = ViewToastStackBinding.inflate(LayoutInflater.from(context), this, true)
        // Padding is moved onto the inner stack and cleared here, so it applies inside the
        // scrolled content.
        views.stack.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        super.setPadding(0, 0, 0, 0)

        this.views = views
    }

    /**
     * The limit of amount of persistent toasts. Older toasts are removed.
     */
    var persistentCountLimit: Int = 5
        set(value) {
            if (field == value) return
            field = value
            apply(value, persistents = true)
        }

    /**
     * The limit of amount of toasts.
     * Note that persistent toasts are not counted; they are limited by [persistentCountLimit].
     * Older toasts are removed.
     */
    var countLimit: Int = 3
        set(value) {
            if (field == value) return
            field = value
            apply(value, persistents = false)
        }

    /**
     * Toast life time in ms.
     */
    var expireMs: Long = 2000
        set(value) {
            if (field == value) return
            field = value
            scheduleNextExpire()
        }

    /**
     * Keyed by holder: repeated updates to one toast before the run collapse to the last tag.
     */
    private val updateTask = object : Runnable {
        val newTags = mutableMapOf<ToastStackItemHolder, Any>()
        override fun run() {
            val delegate = delegate ?: return
            // Several delayed posts may be queued. The first run drains every tag and cancels the
            // rest.
            removeCallbacks(this)

            // Copy, then clear, so a bindToast that queues another update is kept for the next
            // run.
            val tags = newTags.toList()
            newTags.clear()

            tags.forEach {
                val toast = it.first
                toast.updateTag(it.second)
                delegate.bindToast(toast)
            }
        }
    }

    private val expireTask = Runnable { expireToasts() }

    /**
     * Updates the first toast which satisfies [condition] with [tag].
     * This update may delay for [delay] ms.
     */
    fun delayedUpdateToast(tag: Any, delay: Long, condition: (Any) -> Boolean) {
        // With no delegate or no matching toast, nothing is queued.
        if (delegate == null) return
        val toast = toasts.firstOrNull { condition(it.tag) } ?: return
        updateTask.newTags[toast] = tag
        if (delay > 0) postDelayed(updateTask, delay)
        else updateTask.run()
    }

    /**
     * Shows a toast with [tag].
     */
    fun addToast(tag: Any, persistent: Boolean = false) {
        val delegate = delegate ?: return
        // Putting non-persistent toasts before the trailing persistent toasts.
        val stack = views.stack
        var index = toasts.size
        // Example: with [a, b, P1, P2], a non-persistent toast goes in at index 2, ahead of the
        // persistent tail.
        if (!persistent) {while (index > 0 && toasts[index - 1].persistent) { index-- }}
        val toast = ToastStackItemHolder(context, stack, tag, persistent)
        toasts.add(index, toast)
        delegate.bindToast(toast)
        stack.addView(toast.view, index)

        // Limits are applied after insertion, so the new toast is kept and the oldest of its kind
        // is dropped.
        apply(persistentCountLimit, persistents = true)
        apply(countLimit, persistents = false)

        scheduleNextExpire()
    }

    /**
     * Removes all toasts which satisfy [predicate].
     */
    fun removeToast(predicate: (Any) -> Boolean) {
        var i = 0
        while (i < toasts.size) {
            // No increment after a removal; the next item has shifted into i.
            if (predicate(toasts[i].tag)) removeToast(i)
            else i++
        }
        scheduleNextExpire()
    }

    private fun removeToast(index: Int) {
        val item = toasts.removeAt(index)
        views.stack.removeView(item.view)
        delegate?.unbindToast(item)
    }

    private fun scheduleNextExpire() {
        removeCallbacks(expireTask)
        // Persistent toasts never expire.
        val timestamp = toasts.filterNot { it.persistent }.minOfOrNull { it.timestamp } ?: return
        // Example: timestamp 1000, expireMs 2000, now 2500 gives 500 ms. An overdue toast is
        // clamped to 0.
        val msUntilExpire = timestamp + expireMs - System.currentTimeMillis()
        postDelayed(expireTask, max(msUntilExpire, 0L))
    }

    private fun expireToasts() {
        val now = System.currentTimeMillis()
        var i = 0
        while (i < toasts.size) {
            if (toasts[i].persistent || now - toasts[i].timestamp < expireMs) { i++ }
            else { removeToast(i) }
        }
        // Reschedules for the oldest survivor.
        if (toasts.isNotEmpty()) { scheduleNextExpire() }
    }

    /**
     * Walks newest to oldest, keeping the last countLimit toasts of the given kind and removing
     * older ones. A limit of 0 removes all of that kind. Removing at i while moving downward
     * leaves lower indices unchanged.
     */
    private fun apply(countLimit: Int, persistents: Boolean) {
        var i = toasts.size - 1
        var count = 0
        while (i >= 0 && count < countLimit) {
            if (toasts[i].persistent == persistents) { count++ }
            i--
        }
        while (i >= 0) {
            if (toasts[i].persistent == persistents) removeToast(i)
            i--
        }
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        views.stack.setPadding(left, top, right, bottom)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches are not consumed, so the stack cannot be dragged and events reach the views
        // beneath.
        return false
    }
}
