/*
 * A card sheet profile row for a user, built on NameCardSheetItem, that supplies its own fallback
 * avatar and layout.
 */
package com.pelmebex.talker.settings.details

import com.pelmebex.talker.R
import ellevio.config.BuildType
import ellevio.messenger.AvatarType
import ellevio.messenger.FullName
import ellevio.ui.adapters.CardSheet

/**
 * The text "ID: " plus the abonent ID is passed only when the dev showIds flag is on, and
 * otherwise an empty string is passed.
 */
class UserNameCardSheetItem(
    sheet: CardSheet,
    account: String,
    accountType: AvatarType,
    abonentId: Long,
    name: FullName,
    avatar: String,
) : NameCardSheetItem(
    sheet,
    account,
    accountType,
    name,
    if (BuildType.devFeatures.contacts.showIds) "ID: $abonentId" else "",
    avatar
) {
    override val defaultAvatarId: Int get() = R.drawable.drawer_empty_avatar
    override val itemViewType: Int get() = R.layout.view_cardsheet_profile_name
}
