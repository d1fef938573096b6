package ellevio.ui.helpers

import android.view.View
import android.widget.TextView

/*
 * The helpers' properties in the form some callers use: the plain functions behind
 * View.backgroundColor, TextView.textColor and Int.opaque.
 */

fun setBackgroundColor(view: View, color: Int) {
    view.backgroundColor = color
}

fun setTextColor(view: TextView, color: Int) {
    view.textColor = color
}

fun getOpaque(color: Int): Int = color.opaque
