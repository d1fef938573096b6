/*
 * Shows a popover listing who has read a chat message, placed above or below an anchor taken from
 * the current ReadByItem. show() stores the item and the member total, then attaches a new layout
 * manager and adapter. Setting readByItem refreshes the adapter and flags a re-anchor, which
 * onLayout applies once on the next layout pass. The adapter puts a header row at position 0 and
 * one row per reader after it. Item holders release their avatar bindings when they are rebound or
 * recycled. Any touch on the background dismisses the popover.
 */
package com.pelmebex.talker.main.details.chat

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.ChatMessagesDecorator.ReadByItem
import com.pelmebex.talker.main.details.chat.messages.ReadByMember
import kotlin.math.max
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.ui.avatar.MaterialAvatarView
import ellevio.utils.dpToPx
import ellevio.utils.notifyDataSetChanged
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ReadByPopover @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {
  companion object {
    private val finHeight      = dpToPx(6)
    private val borderMargin   = dpToPx(8)
  }

  /**
   * onLayout changes layout params, which asks for another layout, so this one-shot flag keeps the
   * margins from being recomputed on every pass.
   */
  private var pendingLayoutToAnchor = false

  var readByItem: ReadByItem? = null
    set(value) {
      // The old count is read before the field changes because getItemCount derives from
      // readByItem. With no adapter attached, as inside show() before the adapter exists, the
      // notify is skipped.
      val oldCount = listView.adapter?.itemCount?:0
      field = value
      listView.adapter?.notifyDataSetChanged(oldCount)
      pendingLayoutToAnchor = true
      requestLayout()
    }

  var totalMembers = 0
  private val avatars: Avatars = Injekt.get()

  private val backgroundView get() = findViewById<FrameLayout>(R.id.backgroundView)
  private val popoverView get() = findViewById<FrameLayout>(R.id.popoverView)
  private val listView get() = findViewById<RecyclerView>(R.id.listView)

  /**
   * readByItem is assigned before the adapter is created, so the new adapter reads the item
   * directly and does not need the setter's notify.
   */
  fun show(readByItem: ReadByItem, totalMembers: Int) {
    this.readByItem = readByItem
    this.totalMembers = totalMembers
    listView.apply {
      layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
      adapter = ReadByListAdapter()
      itemAnimator = null
    }
    visibility = View.VISIBLE
  }

  fun dismiss() {
    // Clearing the item first refreshes the still-attached adapter to zero rows before it is
    // detached.
    readByItem = null
    visibility = View.GONE
    listView.adapter = null
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    // The popover content is inflated only after this view's own XML has finished inflating, so
    // the findViewById getters find nothing before this call.
    LayoutInflater.from(context).inflate(R.layout.view_readby_list, this, true)
    // Returning true consumes every background touch, including the first down event, so touches
    // never reach the views underneath.
    backgroundView.setOnTouchListener { _, _ ->
      dismiss()
      true
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)

    if(pendingLayoutToAnchor) {
      pendingLayoutToAnchor = false

      // If there is no item or no anchor, the layout is left as it is, and the flag has already
      // been cleared.
      val y = readByItem?.anchorY?:return
      val h = readByItem?.anchorH?:return

      // Example: with measuredHeight 2000 and y 1500, the popover is bottom-aligned with
      // bottomMargin 500, so it ends at the anchor's top edge. With y 400 and h 100, it is
      // top-aligned at 500, just below the anchor. The fin gap goes on the list side that faces
      // the anchor.
      if(y > measuredHeight / 2) {
        //anchor is at bottom, put overlay on top
        listView.updateLayoutParams<ViewGroup.MarginLayoutParams> {
          topMargin = 0
          bottomMargin = finHeight
        }
        popoverView.updateLayoutParams<FrameLayout.LayoutParams> {
          topMargin = borderMargin
          bottomMargin = measuredHeight - y
          gravity = Gravity.BOTTOM or Gravity.END
        }
      } else {
        listView.updateLayoutParams<ViewGroup.MarginLayoutParams> {
          topMargin = finHeight
          bottomMargin = 0
        }
        popoverView.updateLayoutParams<FrameLayout.LayoutParams> {
          topMargin = y + h
          bottomMargin = borderMargin
          gravity = Gravity.TOP or Gravity.END
        }
      }
    }
  }

  class ReadByListHeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    val textView: TextView = itemView.findViewById(R.id.textView)

    fun bind(readCount: Int, totalCount: Int) {
      // The second count is floored at zero. A total of 5 gives 4, and a total of 0 gives 0 rather
      // than -1.
      textView.text = itemView.resources.getString(R.string.chat_readby_title, readCount, max(totalCount-1,0))
    }
  }

  class ReadByListItemViewHolder(itemView: View, val avatars: Avatars): RecyclerView.ViewHolder(itemView) {
    private val avatarView: MaterialAvatarView = itemView.findViewById(R.id.avatarView)
    private val nameView: TextView = itemView.findViewById(R.id.nameView)
    /**
     * -1 means no active avatar binding is held.
     */
    private var avatarBinding = -1L

    fun bind(item: ReadByMember) {
      // A reused holder drops the previous member's avatar binding before it binds the new one.
      unbindAvatar()
      avatarBinding = avatars.bindAvatarToView(item.account, AvatarType.CONTACT, AvatarSize.CHAT_LIST, avatarView, item.avatarUri, item.name)
      nameView.text = item.name.toString()
    }

    /**
     * Releases the avatar binding when the adapter recycles this holder.
     */
    fun recycle() = unbindAvatar()

    private fun unbindAvatar() {
      if(avatarBinding != -1L) {
        avatars.unbindAvatar(avatarBinding)
        avatarBinding = -1L
      }
      // The image is cleared even when no binding was held, so a reused row never shows a stale
      // avatar.
      avatarView.setImageDrawable(null)
    }
  }

  inner class ReadByListAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * One header row plus one row per reader. With no item there are zero rows, so the header is
     * hidden too.
     */
    override fun getItemCount() = (readByItem?.let { it.readBy.size + 1 } ?: 0)

    override fun getItemViewType(position: Int) = when {
      // Layout resource IDs double as view types, so onCreateViewHolder can inflate viewType
      // directly.
      position == 0 -> R.layout.view_readby_list_header
      else -> R.layout.view_readby_list_item
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      val view = LayoutInflater.from(context).inflate(viewType, parent, false)
      return when (viewType) {
        R.layout.view_readby_list_header -> ReadByListHeaderViewHolder(view)
        else -> ReadByListItemViewHolder(view, avatars)
      }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      // The item can be null after dismiss; in that case binding is skipped.
      val item = readByItem.let { it ?: return }
      when {
        holder is ReadByListHeaderViewHolder -> holder.bind(item.readBy.size, totalMembers)
        // position-1 skips the header row. getOrNull leaves the row unbound instead of throwing on
        // a stale position.
        holder is ReadByListItemViewHolder -> item.readBy.getOrNull(position-1)?.also { holder.bind(it) }
      }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
      super.onViewRecycled(holder)
      (holder as? ReadByListItemViewHolder)?.recycle()
    }

  }

}
