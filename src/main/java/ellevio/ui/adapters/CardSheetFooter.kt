/*
 * Closes a card sheet. The footer layout is its view type. Binding shows the progress bar only
 * when loadingIndicator is set and applies bottomPadding to the row. CardSheetDecorator gives this
 * holder the bottom shadow and bottom spacing.
 */
package ellevio.ui.adapters

import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import java.lang.reflect.Constructor

internal class CardSheetFooter : CardSheetItem
{
  var loadingIndicator: Boolean = false
  var bottomPadding: Int = 0

  override val id = -1

  override val viewHolder: Constructor<out RecyclerView.ViewHolder>
    get() = ViewHolder::class.java.getDeclaredConstructor(View::class.java)

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: CardSheetAdapter.Listener)
  {
    val h = holder as? ViewHolder
    h?.bind(this)
  }

  override val itemViewType: Int
    get() = R.layout.item_cardsheet_footer

  class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
  {
    private val loadingIndicator: ProgressBar = view.findViewById(R.id.loadingIndicator)

    fun bind(item: CardSheetFooter)
    {
      loadingIndicator.visibility = if (item.loadingIndicator) View.VISIBLE else View.GONE

      // Only the bottom side is replaced, so the layout's bottom padding is overwritten, even by
      // 0.
      itemView.setPadding(itemView.paddingLeft, itemView.paddingTop, itemView.paddingRight, item.bottomPadding)
    }
  }
}
