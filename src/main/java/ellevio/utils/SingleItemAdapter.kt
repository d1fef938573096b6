/*
 * A RecyclerView adapter that always shows exactly one row: a full-width vertical LinearLayout
 * whose children come from the builder lambda. Each bind clears the layout and runs builder again,
 * so the row is rebuilt from scratch instead of being updated.
 */
package ellevio.utils

import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import ellevio.ui.helpers.lparams
import ellevio.ui.helpers.matchParent
import ellevio.ui.helpers.wrapContent

class SingleItemAdapter(val builder: LinearLayout.() -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class Holder(view: LinearLayout) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = LinearLayout(parent.context)
        layout.lparams(matchParent, wrapContent)
        layout.orientation = LinearLayout.VERTICAL
        return Holder(layout)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as? LinearLayout)?.let {
            // Without clearing first, every rebind would add a second copy of the children.
            it.removeAllViews()
            builder.invoke(it)
        }
    }

    override fun getItemCount(): Int = 1
}
