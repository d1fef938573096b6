/*
 * Contract for rows of a CardSheetAdapter: each row has an id, a view type, a holder constructor,
 * and binds itself to a holder.
 */
package ellevio.ui.adapters

import androidx.recyclerview.widget.RecyclerView
import java.lang.reflect.Constructor

interface CardSheetItem
{
  interface ViewHolder
  {
    val sheet: CardSheet?

    fun onAttached() {}
    fun onDetached() {}
  }

  val id: Int
  val itemViewType: Int
  val viewHolder: Constructor<out RecyclerView.ViewHolder>

  fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: CardSheetAdapter.Listener)
}
