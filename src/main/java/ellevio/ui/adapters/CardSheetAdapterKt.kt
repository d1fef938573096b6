/*
 * Extension helpers that get or build card sheets for a CardSheetAdapter, fill them with
 * GenericCardSheetItem rows and attach the adapter to a RecyclerView. A sheet comes from
 * cardsheet(), and item builders such as nameValueItem create rows tied to that sheet. The add and
 * update helpers then put those rows into the sheet. addIfNew or addIfNewOrRemoveIfEmpty then puts
 * the sheet into the adapter, because cardsheet() alone never adds it.
 */
package ellevio.ui.adapters

import android.graphics.Rect

import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.App
import com.pelmebex.talker.R

import ellevio.utils.SpacingItemDecoration
import ellevio.utils.removeItemDecoration

fun CardSheetAdapter.cardsheet(name: String?, collapsable: Boolean = false, hasDividers: Boolean = true,
                               dividerPadding: Int = App.instance.resources.getDimensionPixelOffset(R.dimen.text_margin),
                               footerPadding: Int = 0, id: Int = -1): CardSheet {
    // An id of -1 skips the lookup. For any other id, a sheet already found by findSheet is
    // returned unchanged, and the remaining arguments are ignored.
    if (id != -1) findSheet(id)?.let { return it }
    return CardSheet(this).apply {
        this.id = id
        this.name = name
        this.collapsable = collapsable
        this.hasDividers = hasDividers
        this.dividerPadding = dividerPadding
        this.footerPadding = footerPadding
    }
}

fun CardSheetAdapter.addIfNewOrRemoveIfEmpty(sheet: CardSheet) {
    // An empty sheet is passed to removeSheet even when it was never added.
    if (sheet.items.isEmpty()) {
        removeSheet(sheet)
    }
    else if (!hasSheet(sheet)) {
        // A new non-empty sheet is inserted in id order, whereas addIfNew appends it through
        // addSheet.
        insertOrderedById(sheet)
    }
}

fun CardSheetAdapter.addIfNew(sheet: CardSheet) {
    if (!hasSheet(sheet))
        addSheet(sheet)
}

fun CardSheet.add(item: CardSheet.() -> CardSheetItem): CardSheet {
    // The builder runs with the sheet as receiver, so item helpers like actionItem can be called
    // inside it without qualification.
    addItem(item.invoke(this))
    return this
}

fun CardSheet.add(at: Int, item: CardSheet.() -> CardSheetItem): CardSheet {
    addItem(at, item.invoke(this))
    return this
}

fun CardSheet.update(at: Int, item: CardSheet.() -> CardSheetItem): CardSheet {
    // An index at or past the end appends instead of replacing. For example, with 3 items and at =
    // 5 the item goes to position 3. Either way the builder runs once.
    if (at < items.size) updateItem(at, item.invoke(this))
    else addItem(item.invoke(this))
    return this
}

/**
 * [update] with the item already built.
 */
fun CardSheet.addOrUpdate(at: Int, item: CardSheetItem): CardSheet {
    // This uses the same index rule as update, but the item is already built.
    if (at < items.size) updateItem(at, item)
    else addItem(item)
    return this
}

/**
 * cardsheet item as [title]=[value] and 'name' as [subtitle]; [resizeValue] shrinks a long value to fit
 */
fun CardSheet.nameValueItem(name: String?, value: String?, id: Int = -1, noMenu: Boolean = false, resizeValue: Boolean = false): GenericCardSheetItem {
    val item = GenericCardSheetItem(this).apply {
        this.id = id
        // The value is shown as the title and the name as the subtitle, the reverse of the
        // parameter order.
        this.title = value
        this.subtitle = name
        this.noMenu = noMenu
        this.resizeValue = resizeValue
    }
    return item
}

/**
 * cardsheet item titled with action [name]
 */
fun CardSheet.actionItem(name: String, subtitle: String? = null, id: Int = -1): GenericCardSheetItem {
    val item = GenericCardSheetItem(this).apply {
        this.id = id
        this.title = name
        this.subtitle = subtitle
    }
    return item
}

fun CardSheet.actionItem(actionIcon: Int, name: String, id: Int = -1): GenericCardSheetItem {
    val item = GenericCardSheetItem(this).apply {
        this.id = id
        this.iconLeft = actionIcon
        this.title = name
        this.subtitle = null
    }
    return item
}

fun CardSheet.internalNumberItem(phoneNumber: String, callAction: Int, id: Int = -1): GenericCardSheetItem {
    val item = GenericCardSheetItem(this).apply {
        this.id = id
        this.title = phoneNumber
        // The right icon is fixed here, and only the action id passed in varies.
        this.iconRight = R.drawable.contacts_profile_icon_call
        this.iconRightAction = callAction
    }
    return item
}

fun CardSheet.phoneNumberItem(phoneNumber: String, phoneType: String, @DrawableRes iconLeft: Int, messageAction: Int, id: Int = -1): GenericCardSheetItem {
    val item = GenericCardSheetItem(this).apply {
        this.id = id
        this.title = phoneNumber
        this.subtitle = phoneType
        this.iconLeft = iconLeft
        this.iconRight = R.drawable.contacts_profile_icon_message
        this.iconRightAction = messageAction
    }
    return item
}

fun CardSheet.emailItem(email: String, emailType: String, id: Int = -1): GenericCardSheetItem {
    val item = GenericCardSheetItem(this).apply {
        this.id = id
        this.title = email
        this.subtitle = emailType
        this.iconLeft = R.drawable.contacts_profile_icon_email
    }
    return item
}

fun CardSheet.switchItem(name: String, value: Boolean, id: Int = -1): GenericCardSheetItem {
    val item = GenericCardSheetItem(this).apply {
        this.id = id
        this.title = name
        // checked holds the switch state.
        this.checked = value
    }
    return item
}

fun RecyclerView.setCardSheetAdapter(adapter: CardSheetAdapter): Boolean {
    // Reassigning the same adapter changes nothing and returns false, so decorations are not
    // stacked.
    if (this.adapter == adapter)
        return false
    // Drops any SpacingItemDecoration already on the view before the new decorator is added.
    removeItemDecoration { it is SpacingItemDecoration }
    val spaceTopBottom = resources.getDimensionPixelSize(R.dimen.static_margin_4)
    val spaceLeftRight = resources.getDimensionPixelSize(R.dimen.static_margin_8)
    // Rect takes left, top, right, bottom: the sides get static_margin_8 and the top and bottom
    // get static_margin_4.
    addItemDecoration(CardSheetDecorator(context, Rect(spaceLeftRight,
            spaceTopBottom, spaceLeftRight,
            spaceTopBottom), spaceTopBottom))
    this.adapter = adapter
    return true
}
