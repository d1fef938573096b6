package com.pelmebex.talker.main.details.videocalls

import android.widget.ImageView
import android.widget.TextView

/**
 * Delegates fill these views from tag; the holder's colorRes setter retints the background at
 * once.
 */
interface ToastStackItem {
    /**
     * Value kept in this toast.
     */
    val tag: Any

    /**
     * Background color resource of this toast.
     */
    var colorRes: Int

    /**
     * Leading icon ([ImageView]) of this toast.
     */
    val image: ImageView

    /**
     * Title ([TextView]) of this toast.
     * Free to customize by this property.
     */
    val title: TextView
}
