/*
 * Data for one action row: its view type, text and icon resource ids, and a mutable visibility
 * flag.
 */
package com.pelmebex.talker.main.master.conferences

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

class ConferenceActionViewModel(
    val viewType: ConferenceViewType,
    @StringRes val action: Int,
    @DrawableRes val icon: Int,
    var visible: Boolean
)
