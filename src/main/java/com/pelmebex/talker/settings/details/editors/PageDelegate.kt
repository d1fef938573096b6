package com.pelmebex.talker.settings.details.editors

import android.content.Intent

/**
 * The host of the extra-permission pages: moves between the pages and starts the system screens
 * that grant a permission.
 */
interface PageDelegate {
    /** Shows the next page (the previous one when [forward] is false) after a short delay. */
    fun selectNextFragmentDelayed(forward: Boolean = true)

    /** Shows the next page (the previous one when [forward] is false); past the last page, closes. */
    fun selectNextFragment(forward: Boolean = true)

    fun startPermissionIntent(requestCode: Int, intent: Intent)
}
