/*
 * Builds dial pad cells for a GridView: positions 0 to 11 are character keys, and unless
 * numpadOnly, positions 12 to 14 are the more, call and backspace actions. attachToGridView maps
 * grid positions to Key values and forwards press, release, click and long-click events to the
 * Listener; detachFromGridView clears them. getView sizes each cell from the parent width and the
 * listener's available height, then shrinks digit text to fit.
 */
package ellevio.ui.elements

import android.content.Context
import android.os.SystemClock
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import kotlin.math.min

class NumpadAdapter(
        private val context: Context, private val numpadOnly: Boolean, private val listener: Listener
) : BaseAdapter() {

    companion object {
        const val SMSFAX_INDEX = 12
        const val BS_INDEX = 14
    }

    enum class Key(val value: String) {
        NUM_1("1"),
        NUM_2("2"),
        NUM_3("3"),
        NUM_4("4"),
        NUM_5("5"),
        NUM_6("6"),
        NUM_7("7"),
        NUM_8("8"),
        NUM_9("9"),
        NUM_ASTERISK("*"),
        NUM_0("0"),
        NUM_POUND("#"),
        SMSFAX("SMSFAX"),
        CALL("CALL"),
        BS("BS"),
        NUM_COMMA(","),
        NUM_PLUS("+"),
        CLEAR("CLEAR")
    }

    interface Listener {
        fun getAvailableHeight(parent: ViewGroup): Int
        fun onInitView(position: Int, view: View)
        fun onNumpadKey(value: String, pressed: Boolean)
        fun onNumpadItem(value: Key)
    }

    private val maxHeight = context.resources.getDimensionPixelSize(R.dimen.numpad_button_max_height)

    /**
     * Debounce state shared by all item clicks: the identity hash of the last accepted cell view
     * and the elapsedRealtime of that click.
     */
    var SetOnClickOnceListener_lastClicked: Long = 0
    var SetOnClickOnceListener_lastView: Int = 0
    val ONCE_CLICK_TIMEOUT: Long = 1000

    private val dw = arrayOf(
            arrayOf(0, 0, 0),
            arrayOf(0, 1, 0),
            arrayOf(0, 0, 0))

    private val dh = arrayOf(
            arrayOf(0, 0, 0, 0, 0),
            arrayOf(0, 0, 0, 0, 1),
            arrayOf(0, 0, 0, 0, 2),
            arrayOf(0, 0, 0, 0, 3),
            arrayOf(0, 0, 0, 0, 0))

    private val numbers = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#", "", "", "")
    /**
     * Indexed by position like numbers; zero means no icon, so getView shows the digit instead.
     */
    private val icons = arrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, R.drawable.call_icon_numpad_star, 0, R.drawable.call_icon_numpad_hash, R.drawable.icon_numpad_more, R.drawable.call_icon_numpad_phone, R.drawable.icon_numpad_remover)

    fun keyValueByPosition(position: Int): String? {
        // The action positions 12 to 14, and the -1 that pointToPosition returns outside any cell,
        // give null, so only character keys report press and release.
        return if (position >= 0 && position < 12) {
            numbers[position]
        } else null // Action views
    }

    /**
     * NUM_COMMA, NUM_PLUS and CLEAR have no position; only the long-click handler produces them.
     */
    fun keyByPosition(position: Int): Key? {
        return when (position) {
            0 -> Key.NUM_1
            1 -> Key.NUM_2
            2 -> Key.NUM_3
            3 -> Key.NUM_4
            4 -> Key.NUM_5
            5 -> Key.NUM_6
            6 -> Key.NUM_7
            7 -> Key.NUM_8
            8 -> Key.NUM_9
            9 -> Key.NUM_ASTERISK
            10 -> Key.NUM_0
            11 -> Key.NUM_POUND
            SMSFAX_INDEX -> Key.SMSFAX
            13 -> Key.CALL
            BS_INDEX -> Key.BS
            else -> null
        }
    }

    fun attachToGridView(numpad: GridView) {
        val adapter = this

        // Press is reported on ACTION_DOWN and release on ACTION_UP, with the position recomputed
        // per event, so the release names the key under the finger when it lifts. Other actions
        // are not reported. Returning false lets the GridView still run its own click handling.
        numpad.setOnTouchListener { v, event ->
            val position = numpad.pointToPosition(event.x.toInt(), event.y.toInt())
            val value = adapter.keyValueByPosition(position)
            value?.let {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        adapter.listener.onNumpadKey(it, true)
                    }

                    MotionEvent.ACTION_UP -> {
                        adapter.listener.onNumpadKey(it, false)
                    }
                }
            }
            return@setOnTouchListener false // Pass to next listeners
        }

        numpad.setOnItemClickListener { parent, view, position, id ->
            val key = adapter.keyByPosition(position)
            key?.let {
                if (key != Key.BS) {
                    // Prevent repeated clicks on the same button
                    val vid = System.identityHashCode(view)
                    // A second click on the same cell within 1000 ms is dropped without updating
                    // the stored time. For clicks at 0, 600 and 1100 ms, the first and third are
                    // delivered. Backspace skips this check, so rapid backspace taps all arrive.
                    if (adapter.SetOnClickOnceListener_lastView == vid &&
                            (SystemClock.elapsedRealtime() - adapter.SetOnClickOnceListener_lastClicked < adapter.ONCE_CLICK_TIMEOUT)) {
                        return@setOnItemClickListener // Повторный клик по той же кнопке, вернуть
                    } else {
                        adapter.SetOnClickOnceListener_lastView = vid
                        adapter.SetOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                    }
                }

                adapter.listener.onNumpadItem(it)
            }
        }

        if (numpadOnly == false) {
            // Returning true consumes the long press, so no ordinary item click follows it; other
            // keys return false and keep the normal click.
            numpad.setOnItemLongClickListener { parent, view, position, id ->
                val key = adapter.keyByPosition(position)
                when (key) {
                    Key.NUM_0 -> {
                        adapter.listener.onNumpadItem(Key.NUM_PLUS)
                        true
                    }
                    Key.NUM_ASTERISK -> {
                        adapter.listener.onNumpadItem(Key.NUM_COMMA)
                        true
                    }
                    Key.BS -> {
                        adapter.listener.onNumpadItem(Key.CLEAR)
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
        }
    }

    fun detachFromGridView(numpad: GridView) {
        numpad.setOnTouchListener(null)
        numpad.onItemClickListener = null
        numpad.onItemLongClickListener = null
    }

    /**
     * Twelve keys in four rows, or fifteen in five rows when the action cells are included.
     */
    override fun getCount() = if (numpadOnly)
        12
    else
        numbers.size

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Builds a new array on each call; the non-breaking space keeps the sublabel non-empty, and
     * therefore visible, on keys without letters.
     */
    private fun texts() =
            if (numpadOnly) arrayOf("\u00A0", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "", "\u00A0", "", "", "", "")
            else arrayOf("\u00A0", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "", "+", "", context.resources.getString(R.string.numpad_more), "", "")

    /**
     * convertView is ignored, so a fresh cell is inflated on every call.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val root: View
        if (position < 12) {
            root = LayoutInflater.from(context).inflate(R.layout.view_dialpad_item, parent, false)
        } else {
            root = LayoutInflater.from(context).inflate(R.layout.view_dialpad_action, parent, false)
        }
        val number = root.findViewById(R.id.number) as TextView
        val text = root.findViewById(androidx.media.R.id.text) as TextView?
        val iconView = root.findViewById(androidx.media.R.id.icon) as ImageView

        number.text = numbers[position]
        text?.text = texts()[position]
        iconView.setImageResource(icons[position])

        number.visibility = if (icons[position] != 0) View.GONE else View.VISIBLE
        text?.visibility = if (texts()[position].equals("")) View.GONE else View.VISIBLE
        iconView.visibility = if (icons[position] != 0) View.VISIBLE else View.GONE

        if (position == SMSFAX_INDEX) {
            text?.setTextColor(0xffb2b2b2.toInt())
        }

        if (position == BS_INDEX) {
            root.visibility = View.INVISIBLE
        }

        if (position == 13) {
            root.setBackgroundColor(ContextCompat.getColor(context, R.color.dialpad_dial_button_color))
        }

        val itemsCount = if (numpadOnly) 4 else 5

        // One dp in pixels, rounded: at density 2.75, 2.75 + 0.5 = 3.25 truncates to 3.
        val scg = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1F, context.resources.displayMetrics) + 0.5f).toInt() // Dimension in pixels

        // Three columns share the width minus two gaps, e.g. (1080 - 6) / 3 = 358 px. Rows share
        // the available height minus the gaps between them, e.g. (1000 - 12) / 5 = 197 px; the
        // numpad_button_max_height cap applies only in numpadOnly mode.
        val w = (parent.width - scg * 2) / 3
        val allAvailableListH = listener.getAvailableHeight(parent)
        val h = if (numpadOnly) {
            min(maxHeight, (allAvailableListH - scg * (itemsCount - 1)) / itemsCount)
        } else
            (allAvailableListH - scg * (itemsCount - 1)) / itemsCount

        if (text != null &&
                number.visibility == View.VISIBLE && h > 32) {
            // The goal is digit plus label fitting 80% of the cell: for h = 100 the limit is 80,
            // so a 70 px digit plus a 20 px label must shrink. Each pass takes 3 px off the digit
            // and 1 px off the label, stopping at a digit of 32 px or a label of 12 px even if
            // still too tall.
            val textLimit = h * 0.8

            number.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            // Shrink text if not visible
            while (number.textSize > 32f && text.textSize > 12f &&
                    number.measuredHeight + text.measuredHeight > textLimit) {
                number.setTextSize(TypedValue.COMPLEX_UNIT_PX, number.textSize - 3)
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.textSize - 1)

                number.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            }
        }

        // w - стандартная разрешенная ширина
        root.layoutParams = AbsListView.LayoutParams(w, h)

        // Called last, so the listener receives the cell with its content, visibility and layout
        // params already set.
        listener.onInitView(position, root)
        return root
    }
}
