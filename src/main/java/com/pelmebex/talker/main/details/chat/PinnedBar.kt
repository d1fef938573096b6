/*
 * Strip that shows one of a chat's pinned messages at a time, with a menu button, and forwards
 * taps to a Listener. configureChat must set the chat id and type first. onResume then attaches
 * the storage and transfer services, registers with PinnedStorage and loads the list, and onPause
 * detaches them again. PinnedStorage events for other chats are ignored. Matching events rewrite
 * items, whose setter resets the selection, redraws through update and tells the listener. next
 * steps the selection backwards through the pinnedScroll indices.
 */
package com.pelmebex.talker.main.details.chat

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ViewPinnedBarBinding
import com.pelmebex.talker.main.details.chat.messages.ComplexMediaMessageView
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware

import ellevio.messenger.ChatType
import ellevio.messenger.FileTransferService
import ellevio.messenger.FormatType
import ellevio.messenger.Message
import ellevio.messenger.PinnedStorage
import ellevio.messenger.VcardStorage
import ellevio.messenger.sortMessagesByTime
import ellevio.messenger.toText
import ellevio.utils.setOnClickOnceListener

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class PinnedBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    var canPin: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            update()
        }

    private var chatId: String = ""

    private var chatType: ChatType = ChatType.PRIVATE_CHAT

    private val pinnedStorage: PinnedStorage = Injekt.get()

    private val pinnedListener = object : PinnedStorage.Listener {

        override fun onAdded(message: Message) {
            if (message.chatId != chatId) return
            // Drops any older copy with the same sid before appending, so a re-pinned message
            // appears once and takes its new place in time order.
            items = items.filter { message.sid != it.sid }.plus(message).sortedWith(sortMessagesByTime)
        }

        override fun onRemoved(chatId: String, sid: Long) {
            // Removals of a sid that is not shown return early and never reach the items setter.
            if (chatId != this@PinnedBar.chatId || items.none { it.sid == sid }) return
            items = items.filterNot { it.sid == sid }
        }

        override fun onChanged(chatId: String, pinned: List<Message>) {
            if (chatId != this@PinnedBar.chatId) return
            items = pinned ?: emptyList()
        }

    }


    private var vcardStorage: VcardStorage? = null

    private var fileTransferService: FileTransferService? = null

    var items: List<Message> = emptyList()
        private set(value) {
            // Same size plus containsAll counts a reordered list as unchanged. For example, [a, b]
            // replaced by [b, a] keeps the current selection and triggers no redraw.
            if (field.size == value.size && field.containsAll(value)) return
            field = value
            // -1 lies outside items.indices, so getSelected returns null until next picks an item.
            binding.pinnedScroll.selectedItem = -1
            update()
            listener?.onPinnedBarChanged()
        }

    private var listener: Listener? = null

    /**
     * Inflates view_pinned_bar directly into this LinearLayout and binds its children.
     */
    private var binding = ViewPinnedBarBinding.bind(View.inflate(context, R.layout.view_pinned_bar, this))

    init {
        binding.pinnedMenu.setOnClickOnceListener {
            listener?.onPinnedBarMenuClick()
        }
        setOnClickListener {
            listener?.onPinnedBarClick()
        }
    }

    fun configureChat(chatId: String, chatType: ChatType, canPin: Boolean) {
        this.chatId = chatId
        this.chatType = chatType
        this.canPin = canPin
    }

    fun getSelected(): Message? {
        val selected = binding.pinnedScroll.selectedItem
        // The indices check covers both the -1 "nothing selected" state and a stale index left
        // over from a longer list.
        if (selected in items.indices) return items[selected]
        return null
    }

    fun next(): Message? {
        // Moves the selection one step down and wraps from 0 to itemsCount - 1. With 3 items the
        // sequence is 2, 1, 0, 2. itemsCount is kept equal to items.size by update. An empty list
        // gives -1.
        val ix = if (items.isEmpty()) -1 else (if (binding.pinnedScroll.selectedItem == 0) binding.pinnedScroll.itemsCount else binding.pinnedScroll.selectedItem) - 1
        binding.pinnedScroll.selectedItem = ix
        update()
        return getSelected()
    }

    private fun update() {
        binding.pinnedScroll.itemsCount = items.size
        // Also true for an empty list, which switches the menu to its remove icon.
        val onlyItem = items.size <= 1
        val selected = getSelected()
        // Renders only while a message is selected and both services are attached between onResume
        // and onPause. Otherwise only the image is cleared, and the text and title keep their last
        // values.
        if (selected != null && vcardStorage != null && fileTransferService != null) {
            val previewUrl = ComplexMediaMessageView.getPreviewUrl(fileTransferService!!, selected)
            binding.pinnedMedia.visibility = if (previewUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
            if (!previewUrl.isNullOrEmpty()) {
                ImageLoader.getInstance().displayImage(previewUrl, ImageViewAware(binding.pinnedMedia, true))
            } else {
                binding.pinnedMedia.setImageDrawable(null)
            }
            binding.pinnedMessage.setText(selected.toText(FormatType.COMMENT_OR_KIND, chatType, vcardStorage!!))
            binding.pinnedTitle.setText(if (onlyItem) {
                context.getString(R.string.pinned_message_last)
            } else {
                // The title shows a 1-based position, so selectedItem 2 is shown as 3.
                context.getString(R.string.pinned_message_n, binding.pinnedScroll.selectedItem + 1)
            })
        } else {
            binding.pinnedMedia.setImageDrawable(null)
        }
        binding.pinnedMenu.setImageResource(if (onlyItem) R.drawable.contact_edit_remove else R.drawable.pinned_menu)
        // The menu is hidden only when pinning is not allowed and there is at most one item.
        binding.pinnedMenu.visibility = if (!canPin && onlyItem) View.GONE else View.VISIBLE
    }

    fun onResume(vcardStorage: VcardStorage, fileTransferService: FileTransferService, listener: Listener) {
        // The services are stored before pinnedStorage.get so that the update triggered by the
        // items setter can render the text.
        this.fileTransferService = fileTransferService
        this.vcardStorage = vcardStorage
        this.listener = listener
        pinnedStorage.addListener(pinnedListener)
        pinnedStorage.get(chatId) {
            items = it
        }
        // Called explicitly because the items setter skips the notification when the loaded list
        // equals the current one.
        listener.onPinnedBarChanged()
    }

    fun onPause() {
        listener = null
        // Nulling the services afterwards makes any later update skip rendering the message.
        pinnedStorage.removeListener(pinnedListener)
        fileTransferService = null
        vcardStorage = null
    }

    interface Listener {

        fun onPinnedBarClick()

        fun onPinnedBarMenuClick()

        fun onPinnedBarChanged()

    }

}
