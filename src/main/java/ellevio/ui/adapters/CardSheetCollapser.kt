/*
 * Supplies a footer row for a card sheet that shows a more/less toggle and reports clicks on it
 * for the sheet. The item keeps the collapsed flag, and its view holder reads that flag each time
 * it binds.
 */
package ellevio.ui.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import ellevio.utils.setOnClickOnceListener
import java.lang.reflect.Constructor

internal class CardSheetCollapser(
    val sheet: CardSheet
) : CardSheetItem {

    /**
     * Read only when the row binds, so changing it alters the icon and text only after the adapter
     * rebinds this item.
     */
    var collapsed: Boolean = false

    override val id: Int = -1

    /**
     * Looks up a constructor taking one View, so ViewHolder must keep that signature or the lookup
     * throws NoSuchMethodException.
     */
    override val viewHolder: Constructor<out RecyclerView.ViewHolder>
        get() = ViewHolder::class.java.getDeclaredConstructor(View::class.java)

    override val itemViewType: Int
        get() = R.layout.item_cardsheet_collapser

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: CardSheetAdapter.Listener) {
        (holder as? ViewHolder)?.bind(sheet, collapsed, listener)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val actionIcon: ImageView = view.findViewById(R.id.actionIcon)
        private val actionNameView: TextView = view.findViewById(R.id.actionNameView)
        private val actionButton: View = view.findViewById(R.id.actionButton)

        fun bind(
            sheet: CardSheet,
            collapsed: Boolean,
            listener: CardSheetAdapter.Listener
        ) {
            // When collapsed, the row shows the dropdown icon with the "more" text; when expanded,
            // it shows the hide icon with the "less" text.
            actionIcon.setImageResource(if (collapsed) R.drawable.contacts_profile_icon_dropdown else R.drawable.contacts_profile_icon_dropdown_hide)
            actionNameView.setText(if (collapsed) R.string.personal_action_more else R.string.personal_action_less)
            actionButton.setOnClickOnceListener {
                // Passes only the sheet, not the collapsed state.
                listener.onCardSheetCollapserClick(sheet)
            }
        }
    }
}
