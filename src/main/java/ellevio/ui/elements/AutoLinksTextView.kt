/*
 * A text view that turns links in its text into spans in its setText override through
 * UriUtils.addLinks, can swap URL spans for non-underlined ones, and installs
 * LongClickAwareLinkMovementMethod for link touches. A long press on a selected link opens a
 * dialog to open or copy it, in place of the default long-click handling. When rippleDelegateView
 * is set, touches are mirrored onto that view as hotspot and pressed state. appendUrlSpan adds a
 * labelled link after the current text.
 */
package ellevio.ui.elements

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.pelmebex.talker.R

import ellevio.singletons.Log
import ellevio.singletons.UriUtils
import ellevio.ui.elements.spans.URLSpanNoUnderline
import ellevio.utils.appendSpanned
import ellevio.utils.copyToClipboard
import ellevio.utils.positionRelativeTo

class AutoLinksTextView : AppCompatTextView {

    /**
     * When true, setText replaces each URLSpan with a URLSpanNoUnderline over the same range.
     */
    var noUnderline = false

    /**
     * Receives this view's touch hotspot and pressed state; null turns the mirroring off.
     */
    var rippleDelegateView: View? = null

    /**
     * Each constructor applies the same link styling and enables every Linkify link type.
     */
    constructor(context: Context) : super(context) {
        autoLinkMask = Linkify.ALL
        background = ContextCompat.getDrawable(context, R.drawable.text_link_background)
        highlightColor = ContextCompat.getColor(context, R.color.colorSelectedTextLink)
        setLinkTextColor(ContextCompat.getColor(context, R.color.colorTextLink))
    }

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        autoLinkMask = Linkify.ALL
        background = ContextCompat.getDrawable(context, R.drawable.text_link_background)
        highlightColor = ContextCompat.getColor(context, R.color.colorSelectedTextLink)
        setLinkTextColor(ContextCompat.getColor(context, R.color.colorTextLink))
    }

    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        autoLinkMask = Linkify.ALL
        background = ContextCompat.getDrawable(context, R.drawable.text_link_background)
        highlightColor = ContextCompat.getColor(context, R.color.colorSelectedTextLink)
        setLinkTextColor(ContextCompat.getColor(context, R.color.colorTextLink))
    }

    /**
     * The current selection is taken as the link's bounds; with no URLSpan there, the default
     * long-click runs.
     */
    override fun performLongClick(): Boolean {
        val text = text
        return if (text is Spannable) {
            // Reset on every long press of spannable text, whether or not a link is found.
            LongClickAwareLinkMovementMethod.setWillClick(false)

            // When several spans overlap the selection, only the first is used.
            val span = text.getSpans(selectionStart, selectionEnd, URLSpan::class.java).firstOrNull()
            if (span != null) {
                val uri = text.subSequence(selectionStart, selectionEnd).toString()
                showLinkLongTapMenu(uri, span)
                true
            } else super.performLongClick()
        } else super.performLongClick()
    }

    private fun showLinkLongTapMenu(uri: String, linkSpan: URLSpan) {
        // The string ids double as action keys: the clicked index maps back to an id, which the
        // when dispatches on.
        val items = intArrayOf(
            R.string.action_open,
            R.string.action_copy
        )

        val dialog = AlertDialog.Builder(context)
            .setTitle(uri)
            .setItems(items.map { resources.getString(it) }.toTypedArray()) { _, idx ->
                when (items[idx]) {
                    // Goes through safeClick, so an exception from the span's handler does not
                    // escape the dialog callback.
                    R.string.action_open -> linkSpan.safeClick(this)
                    R.string.action_copy -> context.copyToClipboard(uri, uri)
                }
            }.create()

        dialog.show()
    }

    /**
     * Spans are replaced, not modified, keeping their start and end; flags 0 is passed, so the
     * original span flags are not kept.
     */
    private fun makeNoUnderline() {
        val text = text
        if (text is Spannable) {
            val spans = text.getSpans(0, text.length, URLSpan::class.java)
            spans.forEach {
                val start = text.getSpanStart(it)
                val end = text.getSpanEnd(it)
                text.removeSpan(it)
                text.setSpan(
                    URLSpanNoUnderline(it.url),
                    start,
                    end,
                    0
                )
            }
        }

    }

    // Links are added here; the mask is cleared while setting so TextView does not linkify again.
    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        // Saved so it can be restored after either path; otherwise later text would no longer be
        // linkified.
        val newMask = autoLinkMask
        try {
            val addLinks = UriUtils.addLinks(newMask, text)
            // Zeroing the mask before super.setText keeps TextView from linkifying again over the
            // spans UriUtils added.
            autoLinkMask = 0
            super.setText(addLinks, TextView.BufferType.SPANNABLE)
        } catch (e: Throwable) {
            Log.e("AutoLinksTextView", e.message)
            autoLinkMask = 0
            super.setText(text, type)
        }
        autoLinkMask = newMask

        if (noUnderline) {
            makeNoUnderline()
        }

        movementMethod = LongClickAwareLinkMovementMethod
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        rippleDelegateView?.let {
            passTouchRippleToItemView(this, event)
        }

        return super.onTouchEvent(event)
    }

    /**
     * The hotspot is the touch point shifted by this view's position relative to the delegate:
     * offset (10, 40) and touch (5, 5) give (15, 45).
     */
    private fun passTouchRippleToItemView(sourceView: View, event: MotionEvent) {
        rippleDelegateView?.let {
            val point = sourceView.positionRelativeTo(it)
            it.drawableHotspotChanged(point.x + event.x, point.y + event.y)
            with(event.actionMasked) {
                when (this) {
                    MotionEvent.ACTION_DOWN -> it.isPressed = true
                    // Other actions, such as moves, only move the hotspot and leave the pressed
                    // state as it is.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> it.isPressed = false
                    else -> {

                    }
                }
            }
        }
    }

    /**
     * The current text is copied with its spans and set with the mask zeroed, so the label is not
     * linkified again. Any failure is ignored, and the mask is restored either way.
     */
    fun appendUrlSpan(label: String, url: String, delimiter: String = " ") {
        val mask = autoLinkMask
        try {
            val text = SpannableStringBuilder(text)
                .append(delimiter)
                .appendSpanned(label, URLSpanNoUnderline(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            autoLinkMask = 0
            super.setText(text, TextView.BufferType.SPANNABLE)
        } catch (ignored: Throwable) {
        }
        autoLinkMask = mask
    }

}
