/*
 * A name card sheet item for a room: it passes AvatarType.ROOM and an empty final argument to
 * NameCardSheetItem, and keeps secure and status.
 */
package com.pelmebex.talker.settings.details

import ellevio.messenger.AvatarType
import ellevio.messenger.FullName
import ellevio.messenger.Status
import ellevio.ui.adapters.CardSheet

class RoomNameCardSheetItem(sheet: CardSheet, account: String, name: FullName,
    description: String, val secure: Boolean, val status: Status): NameCardSheetItem(
    sheet, account, AvatarType.ROOM, name, description,""
)
