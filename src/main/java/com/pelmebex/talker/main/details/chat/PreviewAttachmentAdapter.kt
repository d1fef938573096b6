/*
 * Shows the attachments picked for a chat message in a RecyclerView, with an add button in the
 * first row. The list is held as a read-only snapshot that is replaced on every change. addMedia,
 * removeMedia and clear each build a new list, assign it through the private setter, which
 * refreshes the adapter, and then call listener.onCountChange. focusedAction picks one item whose
 * remove overlay is shown. Each row position is the item index plus one, and thumbnails load in
 * the background and are applied only if the row still shows the same item.
 */
package com.pelmebex.talker.main.details.chat

import android.graphics.Bitmap
import android.util.Size
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FilePreviewListItemBinding
import com.pelmebex.talker.databinding.FilePreviewListPlusBinding
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ellevio.media.utils.getMediaDurationForUri
import ellevio.media.utils.getMediaPreviewForUri
import ellevio.messenger.MsgKind
import ellevio.singletons.Clock
import ellevio.utils.dpToPx
import ellevio.utils.launchOnIO
import ellevio.utils.notifyDataSetChanged
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.setOnClickOnceShortListener

class PreviewAttachmentAdapter(
    val listener: Listener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val dp48 = dpToPx(48)

    var items = listOf<AttachmentItem>()
        /**
         * Reads the row count before assigning the field, so the refresh helper gets the count
         * from before the change.
         */
        private set(value) {
            val old = itemCount
            field = value
            notifyDataSetChanged(old)
        }

    fun addMedia(new: List<AttachmentItem>, replace: Boolean) {
        // With replace the new list starts empty; otherwise it copies the current items.
        // Duplicates are skipped by equality, so [a, b] plus [b, c] gives [a, b, c].
        val nlist = if (replace) mutableListOf() else items.toMutableList()
        for (it in new) {
            if (!nlist.contains(it))
                nlist.add(it)
        }
        items = nlist
        listener.onCountChange()
    }

    fun removeMedia(item: AttachmentItem) {
        val nlist = items.toMutableList()
        nlist.remove(item)
        items = nlist
        listener.onCountChange()
        // Runs after the list is updated, so the setter cannot find the removed item and only
        // clears the field.
        if (focusedAction == item) focusedAction = null
    }

    fun clear() {
        items = listOf()
        focusedAction = null
        listener.onCountChange()
    }

    /**
     * Changing focus refreshes both the old and the new row so their overlays update; an item at
     * index 2 is refreshed at row 3.
     */
    var focusedAction: AttachmentItem? = null
        set(value) {
            val old = field
            field = value
            if (old != null) {
                val indexOf = items.indexOf(old)
                if (indexOf != -1) notifyItemChanged(indexOf + 1)
            }
            if (value != null) {
                val indexOf = items.indexOf(value)
                if (indexOf != -1) notifyItemChanged(indexOf + 1)
            }
        }

    // One extra row for the "add" button at position 0.
    override fun getItemCount(): Int {
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // View type 1 is the add row and 0 is an attachment row; onCreateViewHolder uses the same
        // values.
        if (position == 0) return 1
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            val binding = FilePreviewListPlusBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return PlusItem(binding)
        } else {
            val binding = FilePreviewListItemBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return MediaItem(binding)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Row 0 maps to index -1, so getOrNull returns null and the add row binds nothing.
        val item = items.getOrNull(position - 1) ?: return
        when (holder) {
            is MediaItem -> {
                holder.bind(item)
            }
        }
    }

    inner class MediaItem(private val binding: FilePreviewListItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        var item: AttachmentItem? = null
        var previewBitmap: Bitmap? = null

        init {
            itemView.setOnClickOnceListener {
                item?.let { listener.onItemClick(it, previewBitmap) }
            }
            binding.overlay.setOnClickOnceShortListener {
                // Tapping the overlay removes this row's item from the adapter.
                item?.let { removeMedia(it) }
            }
        }

        fun bind(item: AttachmentItem) {
            // Set before the early return so a focus change still shows or hides the overlay when
            // the same item is rebound.
            binding.overlay.isVisible = focusedAction == item
            if (this.item == item) return
            this.item = item
            // A recycled holder may still show the previous item's picture and duration, so both
            // are cleared before loading.
            binding.preview.setImageDrawable(null)
            previewBitmap = null
            binding.time.isVisible = false
            when (item.kind) {
                MsgKind.IMAGE, MsgKind.VIDEO -> bindMediaThumb(item)
                else -> binding.preview.setImageResource(R.drawable.chat_list_file)
            }
        }

        private fun bindMediaThumb(item: AttachmentItem) = launchOnIO {
            val bitmap = getMediaPreviewForUri(itemView.context, item.uri, Size(dp48, dp48))
            val duration = getMediaDurationForUri(itemView.context, item.uri)
            withContext(Dispatchers.Main) {
                // The holder may have been rebound while loading; a result for an item it no
                // longer shows is dropped.
                if (this@MediaItem.item != item) return@withContext
                this@MediaItem.previewBitmap = bitmap
                binding.preview.setImageBitmap(bitmap)
                if (duration != null) {
                    // Divides by 1000 and rounds, so 61500 becomes 62 before formatting.
                    binding.time.text = Clock.formatDuration((duration / 1000f).roundToLong())
                }
                binding.time.isVisible = duration != null
            }
        }
    }

    inner class PlusItem(binding: FilePreviewListPlusBinding) :
        RecyclerView.ViewHolder(binding.root) {
        init {
            itemView.setOnClickOnceListener {
                listener.onAddItemClick()
            }
        }
    }

    /**
     * onCountChange follows every add, remove and clear, after the new list is in place.
     */
    interface Listener {
        fun onItemClick(item: AttachmentItem, preview: Bitmap?)
        fun onAddItemClick()
        fun onCountChange()
    }
}
