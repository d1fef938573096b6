package ellevio.ui.adapters

import android.graphics.Rect
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import ellevio.utils.SpacingItemDecoration
import ellevio.utils.removeItemDecoration

// Returns the existing sheet with the given id, or creates a new one
fun CardSheetAdapter.cardsheet(
    name: String?,
    collapsable: Boolean = false,
    hasDividers: Boolean = true,
    dividerPadding: Int = App.instance.resources.getDimensionPixelOffset(R.dimen.text_margin),
    footerPadding: Int = 0,
    id: Int = -1
): CardSheet {
    // An id of -1 skips the lookup, so a new sheet is always made. With an id, an existing sheet
    // is returned unchanged and the other arguments apply only to a newly created one.
    if (id != -1) return findSheet(id) ?: CardSheet(this).apply {
        this.id = id
        this.name = name
        this.collapsable = collapsable
        this.hasDividers = hasDividers
        this.dividerPadding = dividerPadding
        this.footerPadding = footerPadding
    }
    return CardSheet(this).apply {
        this.id = id
        this.name = name
        this.collapsable = collapsable
        this.hasDividers = hasDividers
        this.dividerPadding = dividerPadding
        this.footerPadding = footerPadding
    }
}

/**
 * An empty sheet is removed even if it was never added. A new non-empty sheet is placed by id
 * order rather than appended.
 */
inline fun CardSheetAdapter.addIfNewOrRemoveIfEmpty(sheet: CardSheet) {
    when {
        sheet.items.isEmpty() -> removeSheet(sheet)
        !hasSheet(sheet) -> insertOrderedById(sheet)
    }
}

/**
 * Unlike addIfNewOrRemoveIfEmpty, this appends the sheet and adds it even when it has no items.
 */
inline fun CardSheetAdapter.addIfNew(sheet: CardSheet) {
    if (!hasSheet(sheet)) addSheet(sheet)
}

inline fun CardSheet.add(item: CardSheet.() -> CardSheetItem): CardSheet = apply { addItem(item()) }

inline fun CardSheet.add(at: Int, item: CardSheet.() -> CardSheetItem): CardSheet = apply { addItem(at, item()) }

/**
 * An index at or past the end appends instead of replacing. On a 3-item sheet, update(5) adds a
 * fourth item at index 3.
 */
inline fun CardSheet.update(at: Int, item: CardSheet.() -> CardSheetItem): CardSheet = when {
    at < items.size -> apply { updateItem(at, item()) }
    else -> add { item() }
}


inline fun CardSheet.nameValueItem(
    name: String?,
    value: String?,
    id: Int = -1,
    noMenu: Boolean = false
) = GenericCardSheetItem(this).apply {
    this.id = id
    title = value // value is shown as title, name as subtitle
    subtitle = name
    this.noMenu = noMenu
}


fun CardSheet.actionItem(
    name: String,
    subtitle: String? = null,
    id: Int = -1
) = GenericCardSheetItem(this).apply {
    this.id = id
    title = name
    this.subtitle = subtitle
}

inline fun CardSheet.actionItem(
    @DrawableRes actionIcon: Int,
    name: String,
    id: Int = -1
) = GenericCardSheetItem(this).apply {
    this.id = id
    iconLeft = actionIcon
    title = name
    subtitle = null
}

inline fun CardSheet.internalNumberItem(
    phoneNumber: String,
    @CardSheetItemAction callAction: Int,
    id: Int = -1
) = GenericCardSheetItem(this).apply {
    this.id = id
    title = phoneNumber
    iconRight = R.drawable.contacts_profile_icon_call
    iconRightAction = callAction
}

inline fun CardSheet.phoneNumberItem(
    phoneNumber: String,
    phoneType: String,
    @DrawableRes iconLeft: Int,
    @CardSheetItemAction messageAction: Int,
    id: Int = -1
) = GenericCardSheetItem(this).apply {
    this.id = id
    title = phoneNumber
    subtitle = phoneType
    this.iconLeft = iconLeft
    iconRight = R.drawable.contacts_profile_icon_message
    iconRightAction = messageAction
}

inline fun CardSheet.emailItem(
    email: String,
    emailType: String,
    id: Int = -1
) = GenericCardSheetItem(this).apply {
    this.id = id
    title = email
    subtitle = emailType
    iconLeft = R.drawable.contacts_profile_icon_email
}


inline fun CardSheet.switchItem(
    name: String,
    value: Boolean,
    id: Int = -1
) = GenericCardSheetItem(this).apply {
    this.id = id
    title = name
    checked = value
}

fun RecyclerView.setCardSheetAdapter(adapter: CardSheetAdapter): Boolean {
    // Returns false when this adapter is already set, so the decorator is not added a second time.
    if (this.adapter == adapter) return false
    // Existing SpacingItemDecoration instances are removed before the card decorator is added.
    removeItemDecoration { it is SpacingItemDecoration }
    CardSheetDecorator(
        context,
        resources.getDimensionPixelSize(R.dimen.static_margin_8).let {
            // Insets of static_margin_8 left and right and static_margin_4 top and bottom.
            Rect(it, resources.getDimensionPixelSize(R.dimen.static_margin_4), it, resources.getDimensionPixelSize(R.dimen.static_margin_4))
        },
        resources.getDimensionPixelSize(R.dimen.static_margin_4)
    ).let(::addItemDecoration)
    this.adapter = adapter
    return true
}
