/*
 * RecyclerView decoration for message rows whose view holder, a BaseMessageView or a
 * ComplexMessageView, has a non-null sid. It reserves space to the right of each such row, draws a
 * shared pinned icon there centred vertically, and hit-tests touches against that icon.
 * getItemOffsets, onDraw and findPinned all place the icon the same way, with its left edge at the
 * child's right and its top centred on the child's height.
 */
package com.pelmebex.talker.main.details.chat

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.messages.BaseMessageView
import com.pelmebex.talker.main.details.chat.messages.ComplexMessageView

import ellevio.utils.dpToPx

class PinnedMessageDecorator : RecyclerView.ItemDecoration() {

    companion object {

        private val iconPadding: Int

        private val iconSize: Int

        private val icon: Drawable

        /**
         * Computed once per process. The single drawable is shared by every decorator and has
         * fixed square bounds at the origin.
         */
        init {
            iconPadding = dpToPx(12)
            iconSize = dpToPx(32)
            icon = App.instance.getDrawable(R.drawable.icon_pinned_goto)!!
            icon.setBounds(0, 0, iconSize, iconSize)
        }

    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val pinned = (parent.getChildViewHolder(view) as? BaseMessageView<*>)?.sid ?: (parent.getChildViewHolder(view) as? ComplexMessageView<*>)?.sid
        if (pinned != null) {
            // Widens the row by the icon plus its padding so the icon fits past view.right.
            outRect.right += iconSize + iconPadding
        }
    }

    fun findPinned(touchX: Float, touchY: Float, recyclerView: RecyclerView): Long? {
        val childCount = recyclerView.childCount
        for (ix in 0 until childCount) {
            val view = recyclerView.getChildAt(ix)
            val right = view.right
            // Centres the icon vertically. For example, with measuredHeight 100 and iconSize 84,
            // the icon starts at view.top + 8.
            val top = view.top + (view.measuredHeight - iconSize) / 2
            val iconBounds = RectF(right.toFloat(), top.toFloat(), (right + iconSize).toFloat(), (top + iconSize).toFloat())
            val iconRect = Rect()
            iconBounds.roundOut(iconRect)
            // enlarge the touch target around the icon
            iconRect.inset(-iconPadding, -iconPadding)
            // Returns the sid of the first child whose enlarged icon area contains the touch. Rows
            // without a sid are skipped.
            if (iconRect.contains(touchX.toInt(), touchY.toInt())) {
                val pinned = (recyclerView.getChildViewHolder(view) as? BaseMessageView<*>)?.sid ?: (recyclerView.getChildViewHolder(view) as? ComplexMessageView<*>)?.sid
                if (pinned != null) return pinned
            }
        }
        return null
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent, state)
        val childCount = parent.childCount
        for (ix in 0 until childCount) {
            val view = parent.getChildAt(ix)
            val pinned = (parent.getChildViewHolder(view) as? BaseMessageView<*>)?.sid ?: (parent.getChildViewHolder(view) as? ComplexMessageView<*>)?.sid
            if (pinned == null) continue
            val right = view.right
            val top = view.top + (view.measuredHeight - iconSize) / 2
            canvas.save()
            // The icon's bounds start at (0, 0), so the canvas is moved to the icon's position and
            // restored afterwards for the next child.
            canvas.translate(right.toFloat(), top.toFloat())
            icon.draw(canvas)
            canvas.restore()
        }
    }

}
