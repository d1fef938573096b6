/*
 * Lists menu rows that each show two string resources, with each row enabled or dimmed according
 * to its first-line resource id in the enabled map.
 */
package ellevio.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.pelmebex.talker.R

class TwoLineItemsAdapter(context: Context, val firstLines: Array<Int>, val secondLines: Array<Int>) : BaseAdapter() {
    private val layoutInflater = LayoutInflater.from(context)

    var enabled: MutableMap<Int, Boolean> = HashMap()

    override fun getCount(): Int {
        // Rows pair the two arrays by index, so extra entries in the longer array are never shown.
        return Math.min(firstLines.size, secondLines.size)
    }

    override fun getItem(position: Int): Any {
        // Returns the first-line string resource id, not text.
        return firstLines[position]
    }

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: layoutInflater.inflate(R.layout.item_twoline_menu, null)
        val firstView = view.findViewById<TextView>(R.id.firstView)
        val secondView = view.findViewById<TextView>(R.id.secondView)

        // A missing key counts as disabled. With enabled = {A: true}, row A is drawn at full alpha
        // and every other row at 0.4, and those other rows also report isEnabled false.
        firstView.alpha = if (enabled[firstLines[position]] == true) 1f else 0.4f
        firstView.setText(firstLines[position])
        secondView.setText(secondLines[position])

        return view
    }

    override fun isEnabled(position: Int): Boolean {
        return enabled[firstLines[position]] == true
    }
}
