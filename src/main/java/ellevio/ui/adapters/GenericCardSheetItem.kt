/*
 * Describes one generic card sheet row and binds it to a recycled view. The item holds plain
 * settings: texts, icon resources, an optional toggle state and menu flags. Its ViewHolder copies
 * these into the layout on each bind. The holder keeps the last bound sheet, item and listener,
 * and its click, long-click, toggle and context-menu handlers all read those fields, so nothing
 * reaches the listener before bind has run. Row and right-icon taps share the global once-click
 * view id and timestamp from ellevio.utils, so quick repeated taps on the same view give one
 * callback.
 */
package ellevio.ui.adapters

import android.os.SystemClock
import android.view.Menu
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R

import java.lang.reflect.Constructor

import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.applyRippleBackgroundBorderlessIfClickable
import ellevio.utils.colorById
import ellevio.utils.copyToClipboard
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import ellevio.utils.toColoredText

open class GenericCardSheetItem(val sheet: CardSheet) : CardSheetItem {

    /**
     * A null text hides its view with GONE rather than showing it empty.
     */
    var title: CharSequence? = null
    var subtitle: CharSequence? = null
    var value: CharSequence? = null

    /**
     * Drawable resource ids, where 0 means no icon and hides that ImageView.
     */
    var iconLeft = 0
    var iconRight = 0
    /**
     * Action code passed to onCardSheetItemClick when the right icon is tapped; the icon is
     * clickable only when this is above 0, and a row tap passes -1 instead.
     */
    var iconRightAction = 0
    /**
     * Null hides the switch and leaves it without a change listener; true or false shows it in
     * that state.
     */
    var checked: Boolean? = null
    /**
     * When true, the context-menu handler returns before building any menu.
     */
    var noMenu = false
    /**
     * The title (a name-value row's value) shrinks its text to fit instead of keeping its size.
     */
    var resizeValue = false

    override var id = -1
    /**
     * Each read looks up the ViewHolder(View) constructor through reflection.
     */
    override val viewHolder: Constructor<out RecyclerView.ViewHolder>
        get() = ViewHolder::class.java.getDeclaredConstructor(View::class.java)
    /**
     * The layout resource id serves as the view type.
     */
    override val itemViewType: Int
        get() = R.layout.item_cardsheet_generic

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: CardSheetAdapter.Listener) {
        (holder as? ViewHolder)?.bind(sheet, this@GenericCardSheetItem, listener)
    }

    open class ViewHolder(itemView: View) : CardSheetItem.ViewHolder, RecyclerView.ViewHolder(itemView) {

        protected val rootView: View = itemView.findViewById(R.id.rootView)
        protected val titleView: TextView = itemView.findViewById(R.id.titleView)
        protected val subtitleView: TextView = itemView.findViewById(R.id.subtitleView)
        protected val valueView: TextView = itemView.findViewById(R.id.valueView)
        protected val leftIcon: ImageView = itemView.findViewById(R.id.leftIcon)
        protected val rightIcon: ImageView = itemView.findViewById(R.id.rightIcon)
        protected val toggleView: SwitchCompat = itemView.findViewById(R.id.toggleView)

        override var sheet: CardSheet? = null

        protected var item: GenericCardSheetItem? = null
        protected var listener: CardSheetAdapter.Listener? = null

        /**
         * Kept in a field so bind can detach and reattach this same listener around isChecked
         * changes made from data.
         */
        protected val onToggleChecked = CompoundButton.OnCheckedChangeListener { _, checked ->
            val item = item ?: return@OnCheckedChangeListener
            val sheet = sheet ?: return@OnCheckedChangeListener
            val listener = listener ?: return@OnCheckedChangeListener
            listener.onCardSheetItemChecked(sheet, item, checked)
        }

        init {
            // The once-click state is global: a second tap on this same view within
            // ONCE_CLICK_TIMEOUT ms of the last recorded click is dropped, while a tap on another
            // view is accepted and becomes the new reference. The time is recorded before the null
            // checks, so a tap on an unbound holder still counts.
            rootView.setOnClickListener { view ->
                // Ignore repeated clicks on the same view within the click timeout
                val identityHashCode = System.identityHashCode(view)
                if (setOnClickOnceListener_lastView == identityHashCode &&
                    SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
                )
                    return@setOnClickListener
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                val item = item ?: return@setOnClickListener
                val sheet = sheet ?: return@setOnClickListener
                val listener = listener ?: return@setOnClickListener
                listener.onCardSheetItemClick(sheet, item, -1, view)
            }

            // Same throttle as the row, but it reports item.iconRightAction, read at click time
            // from the currently bound item.
            rightIcon.setOnClickListener { view ->
                // Ignore repeated clicks on the same view within the click timeout
                val identityHashCode = System.identityHashCode(view)
                if (setOnClickOnceListener_lastView == identityHashCode &&
                    SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
                )
                    return@setOnClickListener
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                val item = item ?: return@setOnClickListener
                val sheet = sheet ?: return@setOnClickListener
                val listener = listener ?: return@setOnClickListener
                listener.onCardSheetItemClick(sheet, item, item.iconRightAction, view)
            }

            // Not throttled; the listener's return value decides whether the long press is
            // consumed, and an unbound holder returns false.
            rightIcon.setOnLongClickListener {
                val item = item ?: return@setOnLongClickListener false
                val sheet = sheet ?: return@setOnLongClickListener false
                val listener = listener ?: return@setOnLongClickListener false
                listener.onCardSheetLongItemClick(sheet, item)
            }

            toggleView.setOnCheckedChangeListener(onToggleChecked)

            if (item != null && item!!.noMenu) {
                rootView.setOnCreateContextMenuListener(null)
            } else {
                // noMenu is checked again each time a menu opens, so a bound item with noMenu set
                // gets no menu even though this handler is installed.
                rootView.setOnCreateContextMenuListener { menu, _, _ ->
                    val item = item ?: return@setOnCreateContextMenuListener
                    val sheet = sheet ?: return@setOnCreateContextMenuListener
                    if (item.noMenu)
                        return@setOnCreateContextMenuListener
                    val listener = listener ?: return@setOnCreateContextMenuListener
                    // When the listener returns false, a fallback menu with the accent-colored
                    // title as its header offers a single Copy entry.
                    if (!listener.onCardSheetGetContextMenu(sheet, item, menu)) {
                        menu.setHeaderTitle(item.title?.toColoredText(rootView.colorById(R.color.accent)))

                        menu.add(Menu.NONE, itemView.id, Menu.NONE, R.string.btn_copy)
                            .setOnMenuItemClickListener {
                                // With a null title, Copy copies nothing but still consumes the
                                // menu click.
                                item.title?.let { title ->
                                    rootView.context.copyToClipboard(title, title)
                                }
                                true
                            }
                    }
                }
            }
        }

        /**
         * Stores sheet, item and listener first, so later taps go to the new item. It then resets
         * every view, hiding the unused ones, because a recycled holder still shows its previous
         * row.
         */
        open fun bind(sheet: CardSheet, item: GenericCardSheetItem, listener: CardSheetAdapter.Listener) {
            this.sheet = sheet
            this.item = item
            this.listener = listener

            titleView.text = item.title
            titleView.visibility = if (item.title != null) View.VISIBLE else View.GONE
            // Set on every bind in both directions, so a recycled view does not keep uniform
            // auto-size from an earlier resizeValue row.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(titleView,
                if (item.resizeValue) TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM else TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
            subtitleView.text = item.subtitle
            subtitleView.visibility = if (item.subtitle != null) View.VISIBLE else View.GONE
            valueView.text = item.value
            valueView.visibility = if (item.value != null) View.VISIBLE else View.GONE

            if (item.iconLeft != 0) {
                leftIcon.visibility = View.VISIBLE
                leftIcon.setImageResource(item.iconLeft)
            } else {
                leftIcon.visibility = View.GONE
                leftIcon.setImageDrawable(null)
            }

            if (item.iconRight != 0) {
                rightIcon.setImageResource(item.iconRight)
                // applyRippleBackgroundBorderlessIfClickable runs after this line, so it sees the
                // new clickable state.
                rightIcon.isClickable = item.iconRightAction > 0
                rightIcon.applyRippleBackgroundBorderlessIfClickable()
                rightIcon.visibility = View.VISIBLE
            } else {
                rightIcon.setImageDrawable(null)
                rightIcon.visibility = View.GONE
            }

            // Detach first so that setting isChecked from data does not call
            // onCardSheetItemChecked; the listener comes back only when checked is non-null.
            toggleView.setOnCheckedChangeListener(null)
            item.checked?.let {
                toggleView.isChecked = it
                toggleView.visibility = View.VISIBLE
                toggleView.setOnCheckedChangeListener(onToggleChecked)
            } ?: run {
                toggleView.visibility = View.GONE
            }
        }
    }
}
