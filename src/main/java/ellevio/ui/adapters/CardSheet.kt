/*
 * Models one section of a card list as a fixed row layout: a header row, the sheet's items, a
 * collapser row only while collapsable is set, and a footer row last. Every mutator computes the
 * affected row index inside the sheet, changes its state, then asks the owning CardSheetAdapter to
 * notify RecyclerView; the adapter turns that sheet-relative index into an absolute position.
 * Calls made inside updateItems skip their own notifications, and updateItems sends one combined
 * set when the outermost transaction ends.
 */
package ellevio.ui.adapters

import java.util.ArrayList
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.getCurrentStackTrace

class CardSheet(val adapter: CardSheetAdapter) {

	private val header = CardSheetHeader()

	private val collapser = CardSheetCollapser(this)

	private val footer = CardSheetFooter()

	var id: Int = -1

	var name: String?
		get() = header.name
		set(value) {
			header.name = value
			// Row 0 is always the header, so a rename only refreshes that row.
			adapter.notifySheetItemChanged(this, 0)
		}

	var items: MutableList<CardSheetItem> = ArrayList()

	var loadingIndicator: Boolean
		get() = footer.loadingIndicator
		set(value) {
			if (footer.loadingIndicator == value) return
			footer.loadingIndicator = value
			// The footer is always the last row of the sheet.
			adapter.notifySheetItemChanged(this, itemCount - 1)
		}

	var collapsed: Boolean
		get() = collapser.collapsed
		set(value) {
			if (collapser.collapsed == value) return
			collapser.collapsed = value
			// Counting from the end, the collapser sits just before the footer; this index only
			// points at the collapser while collapsable is true.
			adapter.notifySheetItemChanged(this, itemCount - 2)
		}

	var collapsable = false
		set(value) {
			if (field == value) return
			// Toggling changes itemCount by exactly one, so comparing before and after picks an
			// insert or a removal of the collapser row, which is second to last in the larger
			// layout. Example: with 3 items, enabling goes from 5 to 6 rows and inserts row 4.
			val oldItemCount = itemCount
			field = value
			val newItemCount = itemCount
			when {
				oldItemCount < newItemCount -> adapter.notifySheetItemInserted(this, newItemCount - 2)
				oldItemCount > newItemCount -> adapter.notifySheetItemRemoved(this, oldItemCount - 2)
			}
		}

	var hidden = false
		set(value) {
			if (field == value) return
			// The flag must change inside updateSheets so the adapter can compare its total row
			// count before and after; a hidden sheet contributes no rows to the adapter.
			adapter.updateSheets {
				field = value
				true
			}
		}

	var footerPadding: Int = 0
		set(value) {
			field = value
			// Forwarded to the footer without a notification, so the new padding appears only when
			// the footer row is next bound.
			footer.bottomPadding = value
		}

	var dividerPadding = 0

	var hasDividers = false
		set(value) {
			field = value
			header.hasDivider = value
		}

	/**
	 * Nesting depth of updateItems; while it is above zero, the single-item mutators do not
	 * notify.
	 */
	private var updatesLockCount = 0

	fun updateItems(transaction: (CardSheet) -> Unit): CardSheet {
		val oldItemCount = items.size
		updatesLockCount++
		try {
			transaction(this)
		} finally {
			updatesLockCount--
		}
		// Only the outermost call notifies, using the item count from before its own transaction.
		// Overlapping rows are reported changed, and the difference is reported as an insert or a
		// removal at the tail. Example: 3 items growing to 5 gives rows 1..3 changed and 2 rows
		// inserted at 4.
		if (updatesLockCount <= 0) {
			val newItemCount = items.size
			val position = getItemPosition(0)
			val itemCount = newItemCount - oldItemCount
			if (newItemCount > 0 && oldItemCount > 0)
				adapter.notifySheetItemRangeChanged(this, position, minOf(newItemCount, oldItemCount))
			if (itemCount > 0) {
				adapter.notifySheetItemRangeInserted(this, position + oldItemCount, itemCount)
			} else if (itemCount < 0)
				adapter.notifySheetItemRangeRemoved(this, position + newItemCount, -itemCount)
		}
		return this
	}

	fun addItem(item: CardSheetItem) = addItem(items.size, item)

	fun addItem(positionInSheet: Int, item: CardSheetItem) {
		// The position is taken before the insert; getItemPosition only adds the header offset.
		val position = getItemPosition(positionInSheet)
		items.add(positionInSheet, item)
		if (updatesLockCount == 0)
			adapter.notifySheetItemInserted(this, position)
	}

	/**
	 * Replaces the item at the position, or appends it when the sheet is not that long yet.
	 */
	fun addOrUpdate(positionInSheet: Int, item: CardSheetItem) {
		if (positionInSheet < items.size) updateItem(positionInSheet, item) else addItem(item)
	}

	fun updateItem(positionInSheet: Int, item: CardSheetItem) {
		val position = getItemPosition(positionInSheet)
		items[positionInSheet] = item
		if (updatesLockCount == 0)
			adapter.notifySheetItemChanged(this, position)
	}

	fun removeItems() {
		val position = getItemPosition(0)
		val removed = items.size
		items.clear()
		if (updatesLockCount == 0)
			adapter.notifySheetItemRangeRemoved(this, position, removed)
	}

	fun removeItems(positionInSheet: Int, count: Int) {
		val position = getItemPosition(positionInSheet)
		items.subList(positionInSheet, positionInSheet + count).clear()
		if (updatesLockCount == 0)
			adapter.notifySheetItemRangeRemoved(this, position, count)
	}

	fun removeItemAt(positionInSheet: Int) {
		val position = getItemPosition(positionInSheet)
		items.removeAt(positionInSheet)
		if (updatesLockCount == 0)
			adapter.notifySheetItemRemoved(this, position)
	}

	fun removeItemById(id: Int) {
		val positionInSheet = items.indexOfFirst { it.id == id }
		val position = getItemPosition(positionInSheet)
		items.removeAt(positionInSheet)
		if (updatesLockCount == 0)
			adapter.notifySheetItemRemoved(this, position)
	}

	fun trimItems(positionInSheet: Int) {
		// Removes every item from positionInSheet to the end; nothing happens when the sheet is
		// already that short.
		if (positionInSheet < items.size) {
			val position = getItemPosition(positionInSheet)
			val count = items.size - positionInSheet
			items.subList(positionInSheet, items.size).clear()
			if (updatesLockCount == 0)
				adapter.notifySheetItemRangeRemoved(this, position, count)
		}
	}

	/**
	 * Maps a row index inside the sheet to the header, an item, the collapser or the footer,
	 * following the same layout that itemCount counts. An index past the footer is logged,
	 * breakInDebug is called, and the footer is still returned.
	 */
	fun getItem(position: Int): CardSheetItem {
		if (position == 0) {
			return header.also { name }
		}
		var positionInSheet = position - 1
		if (positionInSheet in items.indices) {
			return items[positionInSheet]
		}
		positionInSheet -= items.size
		if (collapsable) {
			if (positionInSheet == 0) {
				return collapser.also { collapsed }
			}
			positionInSheet--
		}
		if (positionInSheet == 0) {
			return footer
		}
		val exception = positionInSheet != 0
		if (exception) {
			Log.wtf("assert", "Trying to access to invalid element: $position, while [$name, ${items.size}]\n${getCurrentStackTrace()}")
			breakInDebug()
		}
		return footer
	}

	private inline fun <T> processPosition(position: Int, onHeader: (String?) -> T, onItem: (CardSheetItem) -> T, onCollapser: (Boolean) -> T, onFooter: () -> T): T {
		if (position == 0)
			return onHeader(name)
		var positionInSheet = position - 1
		if (positionInSheet in items.indices)
			return onItem(items[positionInSheet])
		positionInSheet -= items.size
		if (collapsable) {
			if (positionInSheet == 0)
				return onCollapser(collapsed)
			positionInSheet--
		}
		if (positionInSheet == 0)
			return onFooter()
		val exception = positionInSheet != 0
		if (exception) {
			Log.wtf("assert", "Trying to access to invalid element: $position, while [$name, ${items.size}]\n${getCurrentStackTrace()}")
			breakInDebug()
		}
		return onFooter()
	}

	/**
	 * Items plus header and footer, plus one more for the collapser when collapsable is set.
	 */
	val itemCount: Int
		get() = (if (collapsable) items.size + 1 else items.size) + 2

	// Shifted by one for the header row
	fun getItemPosition(position: Int) = position + 1

}
