/*
 * Titles a card sheet, binding an optional name into a title view that is hidden when the name is
 * null or empty. The holder keeps its own hasDivider, and CardSheetDecorator reads that copy when
 * drawing. So the item's flag counts only after a bind, and never for an untitled header.
 */
package ellevio.ui.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import java.lang.reflect.Constructor

internal class CardSheetHeader : CardSheetItem
{
    var name: String? = null
    var hasDivider: Boolean = true

    override val id = -1

    override val viewHolder: Constructor<out RecyclerView.ViewHolder>
        get() = ViewHolder::class.java.getDeclaredConstructor(View::class.java)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: CardSheetAdapter.Listener)
    {
        (holder as? ViewHolder)?.bind(name, hasDivider)
    }

    override val itemViewType: Int
        get() = R.layout.item_cardsheet_header

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        /**
         * The title view is nullable, so binding does nothing to it when the layout has no
         * titleView.
         */
        private val titleView: TextView? = view.findViewById(R.id.titleView)
        var hasDivider = false

        fun bind(name: String?, hasDividers: Boolean)
        {
            titleView?.text = name
            titleView?.visibility = if (name.isNullOrEmpty()) View.GONE else View.VISIBLE
            hasDivider = hasDividers && !name.isNullOrEmpty()
        }
    }
}
