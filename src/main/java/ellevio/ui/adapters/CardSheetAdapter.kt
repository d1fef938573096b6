/*
 * Flattens an ordered list of CardSheets into one RecyclerView row sequence, skipping hidden
 * sheets. Row lookups walk the sheets, subtracting each visible sheet's itemCount until the
 * position falls inside one, then delegate to CardSheet.getItem. The notifySheet methods do the
 * reverse, adding up earlier visible sheets to turn a sheet-relative offset into an absolute
 * position. Sheet-level changes go through updateSheets, which reports the whole list coarsely
 * from the total row count before and after.
 */
package ellevio.ui.adapters

import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.lang.reflect.Constructor
import java.util.ConcurrentModificationException
import ellevio.messenger.Avatars
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class CardSheetAdapter(var listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	/**
	 * Callbacks handed to items when they are bound; every method has a default body, so
	 * implementers override only what they need, and the Boolean ones default to false.
	 */
	interface Listener {

		fun onCardSheetItemClick(sheet: CardSheet, item: CardSheetItem, action: Int, view: View?) { }

		fun onCardSheetItemChecked(sheet: CardSheet, item: CardSheetItem, isChecked: Boolean) { }

		fun onCardSheetCollapserClick(sheet: CardSheet) { }

		fun onCardSheetGetContextMenu(sheet: CardSheet, item: CardSheetItem, menu: ContextMenu): Boolean {
			return false
		}

		fun onCardSheetLongItemClick(sheet: CardSheet, item: CardSheetItem): Boolean {
			return false
		}

	}

	private val sheets = ArrayList<CardSheet>()

	val avatars: Avatars = Injekt.get()

	/**
	 * Maps a view type to a ViewHolder constructor, filled lazily in getItemViewType so that
	 * onCreateViewHolder, which only receives the type, can build the matching holder.
	 */
	private var viewHolderByType = linkedMapOf<Int, Constructor<out RecyclerView.ViewHolder>>()

	/**
	 * Hidden sheets contribute no rows.
	 */
	override fun getItemCount() = sheets.sumBy { if (it.hidden) 0 else it.itemCount }

	private inline fun <T> processPosition(position: Int, onSheet: (CardSheet, Int) -> T, otherwise: () -> T): T {
		var positionInSheets = position
		for (sheet in sheets) {
			if (sheet.hidden) continue
			val sheetItemCount = sheet.itemCount
			if (positionInSheets in 0 until sheetItemCount)
				return onSheet(sheet, positionInSheets)
			positionInSheets -= sheetItemCount
		}
		return otherwise()
	}

	private inline fun <T> processSheet(sheet: CardSheet, onSheet: (CardSheet, Int) -> T, otherwise: () -> T): T {
		var positionInSheets = 0
		for (s in sheets) {
			if (s.hidden) continue
			if (s == sheet)
				return onSheet(sheet, positionInSheets)
			positionInSheets += s.itemCount
		}
		return otherwise()
	}

	/**
	 * Returns 0 for a position outside every visible sheet. Example: with visible sheets of 4 and
	 * 5 rows, position 6 maps to row 2 of the second sheet.
	 */
	override fun getItemViewType(position: Int): Int {
		var positionInSheets = position
		for (sheet in sheets) {
			if (sheet.hidden) continue
			val sheetItemCount = sheet.itemCount
			if (positionInSheets in 0 until sheetItemCount) {
				val item = sheet.getItem(positionInSheets)
				val viewType = item.itemViewType
				// The first item seen for a view type decides which holder class that type uses.
				if (viewHolderByType[viewType] == null)
					viewHolderByType[viewType] = item.viewHolder
				return viewType
			}
			positionInSheets -= sheetItemCount
		}
		return 0
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		val constructor = viewHolderByType[viewType]
		if (constructor != null)
			// The view type doubles as the layout resource to inflate, and the cached constructor
			// must take that View as its only argument.
			return constructor.newInstance(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
		val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
		// Without a cached constructor the layout is still inflated, but it is wrapped in the
		// footer's holder.
		return CardSheetFooter.ViewHolder(view)
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		var positionInSheets = position
		for (sheet in sheets) {
			if (sheet.hidden) continue
			val sheetItemCount = sheet.itemCount
			if (positionInSheets in 0 until sheetItemCount) {
				sheet.getItem(positionInSheets).onBindViewHolder(holder, listener)
				return
			}
			positionInSheets -= sheetItemCount
		}
	}

	override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
		(holder as? CardSheetItem.ViewHolder)?.onAttached()
	}
	override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
		(holder as? CardSheetItem.ViewHolder)?.onDetached()
	}

	/**
	 * Each notify helper sums the itemCount of the visible sheets before inSheet. Nothing is
	 * notified when the sheet is hidden or not in this adapter. Example: a 4-row sheet, then a
	 * hidden one, then inSheet turns offset 2 into position 6.
	 */
	fun notifySheetItemInserted(inSheet: CardSheet, offsetInSheet: Int) {
		var position = 0
		for (s in sheets) {
			if (s.hidden) continue
			if (s == inSheet) {
				notifyItemInserted(position + offsetInSheet)
				break
			}
			position += s.itemCount
		}
	}

	fun notifySheetItemChanged(inSheet: CardSheet, offsetInSheet: Int) {
		var position = 0
		for (s in sheets) {
			if (s.hidden) continue
			if (s == inSheet) {
				notifyItemChanged(position + offsetInSheet)
				break
			}
			position += s.itemCount
		}
	}

	fun notifySheetItemRemoved(inSheet: CardSheet, offsetInSheet: Int) {
		var position = 0
		for (s in sheets) {
			if (s.hidden) continue
			if (s == inSheet) {
				notifyItemRemoved(position + offsetInSheet)
				break
			}
			position += s.itemCount
		}
	}

	fun notifySheetItemRangeInserted(inSheet: CardSheet, offsetInSheet: Int, count: Int) {
		var position = 0
		for (s in sheets) {
			if (s.hidden) continue
			if (s == inSheet) {
				notifyItemRangeInserted(position + offsetInSheet, count)
				break
			}
			position += s.itemCount
		}
	}

	fun notifySheetItemRangeChanged(inSheet: CardSheet, offsetInSheet: Int, count: Int) {
		var position = 0
		for (s in sheets) {
			if (s.hidden) continue
			if (s == inSheet) {
				notifyItemRangeChanged(position + offsetInSheet, count)
				break
			}
			position += s.itemCount
		}
	}

	fun notifySheetItemRangeRemoved(inSheet: CardSheet, offsetInSheet: Int, count: Int) {
		var position = 0
		for (s in sheets) {
			if (s.hidden) continue
			if (s == inSheet) {
				notifyItemRangeRemoved(position + offsetInSheet, count)
				break
			}
			position += s.itemCount
		}
	}

	fun findSheet(sheetId: Int): CardSheet? {
		for (sheet in sheets)
			if (sheet.id == sheetId)
				return sheet
		return null
	}

	fun hasSheet(sheet: CardSheet) = sheet in sheets

	/**
	 * The transaction returns whether anything changed, and false skips all notifications.
	 * Otherwise the shared prefix is reported changed and the count difference is inserted or
	 * removed at the end. Example: 10 rows down to 7 gives rows 0..6 changed and 3 removed at 7.
	 */
	fun updateSheets(transaction: () -> Boolean) {
		val oldItemCount = itemCount
		if (transaction()) {
			val newItemCount = itemCount
			val itemCount = newItemCount - oldItemCount
			if (newItemCount > 0 && oldItemCount > 0)
				notifyItemRangeChanged(0, minOf(newItemCount, oldItemCount))
			if (itemCount > 0) {
				notifyItemRangeInserted(oldItemCount, itemCount)
			} else if (itemCount < 0)
				notifyItemRangeRemoved(newItemCount, -itemCount)
		}
	}

	fun addSheet(sheet: CardSheet) = updateSheets { sheets.add(sheet) }

	/**
	 * A sheet with an id above -1 goes before the lowest-indexed sheet whose id is larger; any
	 * other sheet, or one with no larger id present, is appended. Example: ids 1, 3, 5 and a new
	 * id 4 give position 2.
	 */
	fun insertOrderedById(sheet: CardSheet) = updateSheets {
		val size = sheets.size
		var position = size
		if (sheet.id > -1)
			for (i in sheets.indices.reversed()) {
				// Guards against the list changing size during the scan.
				if (sheets.size != size)
					throw ConcurrentModificationException()
				val item = sheets[i]
				if (sheet.id < item.id)
					position = i
			}
		sheets.add(position, sheet)
		true
	}

	fun removeSheet(sheetId: Int) = updateSheets {
		// An unknown id returns false, so no notification is sent.
		val sheet = findSheet(sheetId) ?: return@updateSheets false
		sheets.remove(sheet)
	}

	fun removeSheet(sheet: CardSheet) = updateSheets { sheets.remove(sheet) }

	fun hideSheet(sheet: CardSheet, hidden: Boolean) = updateSheets {
		// When the state is already the same, nothing changes and no notification is sent.
		if (sheet.hidden == hidden) return@updateSheets false
		sheet.hidden = hidden
		true
	}

	/**
	 * Performs the same walk as getItemViewType, but returns null instead of a default when the
	 * position is out of range.
	 */
	fun itemByPosition(position: Int): CardSheetItem? {
		var positionInSheets = position
		for (sheet in sheets) {
			if (sheet.hidden) continue
			val itemCount = sheet.itemCount
			if (positionInSheets in 0 until itemCount)
				return sheet.getItem(positionInSheets)
			positionInSheets -= itemCount
		}
		return null
	}

}
