/*
 * Draws a read-by strip of member avatars followed by a text under chat message items in a
 * RecyclerView, and reserves room for it. getItemOffsets grows the bottom offset of each
 * qualifying item, and onDraw paints the avatars and text into that space. findReadBy and
 * updateAnchors hit-test and re-locate the same strip for touch handling. All four use
 * areaForReadBy, so the reserved gap, the drawn strip and the touch target share one geometry,
 * built from the holder's readByAvatars, readByAvatarBingings and readByText.
 */
package com.pelmebex.talker.main.details.chat

import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.messages.BaseChatEntityView
import com.pelmebex.talker.main.details.chat.messages.ComplexMessageView
import com.pelmebex.talker.main.details.chat.messages.ReadByMember
import com.pelmebex.talker.main.details.chat.messages.RemovedMessageView
import kotlin.math.max
import ellevio.utils.dpToPx
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.textPaintFromStyle

class ChatMessagesDecorator : RecyclerView.ItemDecoration() {

    /**
     * Snapshot of a touched read-by strip: anchorY and anchorH are the strip's top and height in
     * RecyclerView coordinates, position is the adapter position of its item, and messageId and
     * readBy come from the holder.
     */
    data class ReadByItem(
        val anchorY: Int,
        val anchorH: Int,
        val position: Int,
        val messageId: Long,
        val readBy: List<ReadByMember>
    )

    /**
     * Walks the attached children in child order and returns the first one whose strip, widened by
     * touchMargin on every side, contains the touch point, or null if none does; only
     * BaseChatEntityView holders with a non-null area count.
     */
    fun findReadBy(touchX: Float, touchY: Float, recyclerView: RecyclerView): ReadByItem? {
        for (index in 0 until recyclerView.childCount) {
            val view = recyclerView.getChildAt(index)
            val holder = recyclerView.getChildViewHolder(view) as? BaseChatEntityView<*>
            if (holder != null) {
                val rect = areaForReadBy(holder)
                if (rect != null) {
                    rect.inset(-touchMargin, -touchMargin)
                    if (rect.contains(touchX.toInt(), touchY.toInt())) {
                        // Shrinks the rect back so the returned anchor is the drawn strip and not
                        // the enlarged touch target.
                        rect.inset(touchMargin, touchMargin)
                        return ReadByItem(
                            rect.top, rect.height(), recyclerView.getChildAdapterPosition(view),
                            holder.readByMessageId, holder.readBy.orEmpty()
                        )
                    }
                }
            }
        }
        return null
    }

    /**
     * Recomputes anchors for the given adapter position after scrolling or layout; without a
     * LinearLayoutManager the item comes back unchanged.
     */
    fun updateAnchors(item: ReadByItem, position: Int, recyclerView: RecyclerView): ReadByItem? {
        val layout = recyclerView.layoutManager as? LinearLayoutManager
            ?: return item

        val view = layout.findViewByPosition(position)
        if (view != null) {
            val holder = recyclerView.getChildViewHolder(view) as? BaseChatEntityView<*>
            if (holder != null) {
                val rect = areaForReadBy(holder)
                if (rect != null) {
                    return item.copy(
                        anchorY = rect.top,
                        anchorH = rect.height(),
                        position = position,
                        readBy = holder.readBy.orEmpty()
                    )
                }
            }
            // The item is on screen but has no BaseChatEntityView holder or no strip, so there is
            // nothing to anchor to.
            return null
        }

        // For an item that is off screen, anchorH is 0 and anchorY is pinned to the top edge if
        // its last position lies above the first visible item, or to the bottom edge otherwise;
        // for example, position 3 with first visible position 10 gives anchorY 0.
        return if (item.position < layout.findFirstVisibleItemPosition()) {
            item.copy(anchorY = 0, anchorH = 0, position = position)
        } else {
            item.copy(anchorY = recyclerView.measuredHeight, anchorH = 0, position = position)
        }
    }

    /**
     * Space is reserved only when the holder has bindings and a first avatar: that avatar's height
     * plus avatarsVerticalMargin above and below, so a 48 px avatar with a 16 px margin adds 80
     * px.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        val holder = parent.getChildViewHolder(view) as? BaseChatEntityView<*>
        if (holder != null) {
            if (!holder.readByAvatarBingings.isNullOrEmpty()) {
                val avatar = holder.readByAvatars
                    ?.takeIfNotEmpty()
                    ?.firstOrNull()

                if (avatar != null) {
                    outRect.bottom += avatar.measuredHeight + avatarsVerticalMargin * 2
                }
            }
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent, state)

        val fontHeight = textPaint.ascent() + textPaint.descent()

        for (index in 0 until parent.childCount) {
            val view = parent.getChildAt(index)
            val holder = parent.getChildViewHolder(view) as? BaseChatEntityView<*>
            if (holder != null) {
                val avatars = holder.readByAvatars
                if (avatars != null) {
                    val sizedAvatars = avatars.takeIfNotEmpty()
                    if (sizedAvatars != null) {
                        val rect = areaForReadBy(holder)
                        if (rect != null) {
                            val avatarHeight = sizedAvatars[0].measuredHeight
                            val bindingsCount = holder.readByAvatarBingings?.size ?: 0
                            var avatarLeft = rect.left.toFloat()
                            // One avatar is drawn per binding. Missing avatars are skipped without
                            // advancing, so the text starts textMargin after the last avatar drawn.
                            repeat(bindingsCount) {
                                val av = sizedAvatars.getOrNull(it)
                                if (av != null) {
                                    // Save, translate and restore let each avatar View draw at its
                                    // own offset without shifting later drawing.
                                    canvas.save()
                                    canvas.translate(avatarLeft, rect.top.toFloat())
                                    av.draw(canvas)
                                    canvas.restore()

                                    avatarLeft += av.measuredWidth + avatarsSpacing
                                }
                            }

                            canvas.drawText(
                                holder.readByText,
                                avatarLeft + textMargin,
                                rect.top + avatarHeight / 2 - fontHeight / 2,
                                textPaint
                            )
                        }
                    }
                }
            }
        }
    }

    // Area below the message item where the read-by avatars and text are placed.
    private fun areaForReadBy(viewHolder: BaseChatEntityView<*>): Rect? {
        val view = viewHolder.itemView

        val fontHeight = textPaint.ascent() + textPaint.descent()
        val avatars = viewHolder.readByAvatars
            ?.takeIfNotEmpty()
            ?: return null

        // Width assumes every binding takes the first avatar's width plus avatarsSpacing, and the
        // text adds textMargin plus its bounds width unless it is empty; 3 bindings of 40 px with
        // 8 px spacing give 144 px, and a 30 px text with a 24 px margin brings the total to 198
        // px.
        val bindingsCount = viewHolder.readByAvatarBingings?.size ?: 0
        val avatarsWidth = bindingsCount * (avatars[0].measuredWidth + avatarsSpacing)
        val avatarHeight = avatars[0].measuredHeight

        textPaint.getTextBounds(viewHolder.readByText, 0, viewHolder.readByText.length, textRect)
        val textWidth =
            if (viewHolder.readByText.isEmpty()) 0
            else textPaint.getTextBounds(viewHolder.readByText, 0, viewHolder.readByText.length, textRect)
                .run { textMargin + textRect.width() }

        val totalWidth = avatarsWidth + textWidth
        val totalHeight = max(avatarHeight, fontHeight.toInt())

        // Outgoing ComplexMessageView and RemovedMessageView holders keep one bubblePadding from
        // the item's right edge, and every other holder keeps three.
        val bubbleToEndMargin = when {
            viewHolder is ComplexMessageView -> viewHolder.outgoing
            viewHolder is RemovedMessageView -> viewHolder.outgoing
            else -> false
        }.let {
            if (it) bubblePadding else bubblePadding * 3
        }

        val viewLeft = view.right - bubbleToEndMargin - totalWidth
        // The top is avatarsVerticalMargin below the item's bottom, inside the offset that
        // getItemOffsets reserved.
        val viewTop = view.top + view.measuredHeight + avatarsVerticalMargin
        return Rect(
            viewLeft,
            viewTop,
            viewLeft + totalWidth,
            viewTop + totalHeight
        )
    }

    companion object {

        private val OLD_VIEW_ALIGN = true

        /**
         * The pixel sizes and the paint are built once, when the companion loads; textPaint reads
         * App.instance, so that instance must already exist.
         */
        private val textPaint = App.instance.textPaintFromStyle(R.style.ChatMembersReadByPlusText)
        private val avatarsVerticalMargin = dpToPx(8)

        private val bubblePadding = dpToPx(8)
        private val avatarsSpacing = dpToPx(4)
        private val textMargin = dpToPx(12)
        private val touchMargin = dpToPx(16)
    }

    /**
     * Scratch output for getTextBounds, reused by every areaForReadBy call on this decorator.
     */
    private val textRect = Rect()
}
