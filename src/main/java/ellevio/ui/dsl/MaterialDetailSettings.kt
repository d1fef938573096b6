package ellevio.ui.dsl

import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import com.pelmebex.talker.R
import ellevio.messenger.Vcard

/**
 * Option with *profile card* layout.
 */
fun ViewManager.detailProfile(account: String, sip: String, vcard: Vcard, noDivider: Boolean = false): ProfileReferenceOption {
    // addView needs a ViewGroup, so any other ViewManager is rejected with DslException.
    if (this !is ViewGroup) {
        throw DslException("$this is the wrong parent")
    }
    val ref = ProfileReferenceOption(context)
    ref.account = account
    ref.vcard = vcard
    ref.bindAvatar()
    ref.title = vcard.displayName.toString()
    ref.summary = sip
    // noDivider is inverted because the option's flag means shown.
    ref.dividerVisible = !noDivider

    // Added after the parent's existing children, so rows follow call order.
    addView(ref)

    return ref
}

/**
 * Option with icon layout.
 *
 * @param icon Icon resource id.
 * @param title Title resource id.
 * @param value Value text.
 * @param highlight Shows the attention point, as ReferenceOptionWithPoint does.
 */
fun ViewManager.detailItem(icon: Int, title: Int, value: CharSequence? = null, noDivider: Boolean = false, highlight: Boolean = false): ReferenceValueOption {
    if (this !is ViewGroup) {
        throw DslException("$this is the wrong parent")
    }
    val ref = ReferenceValueOption(context)
    ref.iconResource = icon
    ref.titleResource = title
    ref.summary = value
    ref.dividerVisible = !noDivider
    ref.dividerHasPadding = true
    if (highlight) ref.findViewById<View?>(R.id.point)?.visibility = View.VISIBLE
    addView(ref)
    return ref
}

/**
 * Option with icon layout and a check mark shown when [checked] is set.
 */
fun ViewManager.detailCheckedItem(icon: Int, title: Int, checked: Boolean, noDivider: Boolean = false): ReferenceCheckedValueOption {
    if (this !is ViewGroup) {
        throw DslException("$this is the wrong parent")
    }
    val ref = ReferenceCheckedValueOption(context)
    ref.iconResource = icon
    ref.titleResource = title
    ref.dividerVisible = !noDivider
    // GONE rather than INVISIBLE, so an unchecked row keeps no space for the mark.
    ref.checkedIcon.visibility = if (checked) View.VISIBLE else View.GONE
    addView(ref)
    return ref
}
