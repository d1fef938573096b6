/*
 * Invokes a span's click handler and swallows anything it throws.
 */
@file:JvmName("AutoLinksTextViewKt")

package ellevio.ui.elements

import android.text.style.ClickableSpan
import android.view.View

internal fun ClickableSpan.safeClick(widget: View) {
    try {
        onClick(widget)
    } catch (e: Throwable) {
    }
}
