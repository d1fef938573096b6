/*
 * Turns a user device into a card sheet row with a title, a description, and either a status icon
 * or a last-seen time. The status is computed once, at construction, so the row does not update
 * itself if the device or session changes later.
 */
package com.pelmebex.talker.settings.details

import com.pelmebex.talker.R
import ellevio.messenger.Session
import ellevio.messenger.StatusType
import ellevio.messenger.UserDevice
import ellevio.singletons.Clock
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.GenericCardSheetItem

class DeviceSheetItem(sheet: CardSheet,
							  val device: UserDevice,
							  thisDeviceId: String,
							  session: Session) : GenericCardSheetItem(sheet) {

	init {
		// The current device is shown as offline while the session is not connected
		val type = if (device.globalId == thisDeviceId && !session.isOnline)
			StatusType.OFFLINE
		else
			device.status.type

		title = device.title()
		subtitle = device.description()

		// Online, away and occupied devices show no time. Any other status, including the forced
		// offline case, shows the formatted last-seen time.
		value = when (type) {
			StatusType.ONLINE -> null
			StatusType.AWAY -> null
			StatusType.OCCUPIED -> null
			else -> Clock.formatDateTime(device.status.lastSeen)
		}
		// Only the three active statuses get an icon; every other status sets 0 here.
		iconRight = when (type) {
			StatusType.ONLINE -> R.drawable.devices_status_online
			StatusType.AWAY -> R.drawable.devices_status_away
			StatusType.OCCUPIED -> R.drawable.devices_status_occupied
			else -> 0
		}
	}
}
