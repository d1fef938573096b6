/*
 * Shows a list of reaction counts as emoji cells, gives the ones whose isMy is true a highlight
 * background, and reports taps through onItemClick with the emoji and whether it is the user's
 * own. The holder keeps its bound item, so the single click listener set in init always acts on
 * whatever row the holder currently shows.
 */
package com.pelmebex.talker.main.details.chat.messages.reactions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.rockerhieu.emojicon.elements.EmojiconTextView
import ellevio.messenger.ReactionCount
import kotlin.math.min

class MyReactionAdapter(
    val items: List<ReactionCount>,
    private val onItemClick: (emoji: String, isMy: Boolean) -> Unit
) : RecyclerView.Adapter<MyReactionAdapter.EmojiViewHolder>() {

    /**
     * Can be lowered to show only the first maxItems entries; getItemCount takes the smaller
     * value, so with 5 items and maxItems 3 only positions 0 to 2 are bound.
     */
    var maxItems: Int = items.size

    override fun getItemCount(): Int {
        return min(maxItems, items.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder {
        return EmojiViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.my_reaction_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    inner class EmojiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Stays null until bind runs, so a tap before binding does nothing.
         */
        private var item: ReactionCount? = null

        init {
            itemView.setOnClickListener {
                // isMy is nullable; null is treated as not the user's reaction.
                item?.also { onItemClick(it.reaction, it.isMy == true) }
            }
        }

        fun bind(item: ReactionCount) {
            this.item = item
            (itemView as? EmojiconTextView)?.also { textView ->
                textView.text = item.reaction
                // Set to null for other reactions so a recycled view does not keep the highlight
                // from its previous row.
                textView.background = if (item.isMy == true) {
                    ContextCompat.getDrawable(textView.context, R.drawable.my_reaction_background)
                } else null
            }
        }
    }
}
