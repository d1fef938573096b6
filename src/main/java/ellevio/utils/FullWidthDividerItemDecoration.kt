package ellevio.utils

import android.content.Context

/**
 * Dividers drawn across the whole width, with no left space.
 */
class FullWidthDividerItemDecoration(context: Context) : DividerItemDecoration(context) {
    init {
        paddingLeft = 0f
    }
}
