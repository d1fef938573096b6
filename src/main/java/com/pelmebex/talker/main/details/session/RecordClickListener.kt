/*
 * Handles taps on a call-recording row. It first drops repeated taps, then shows an alert if the
 * record was deleted or moved to client storage. Otherwise it acts only after the call has ended:
 * it opens the video through the card-sheet listener, cancels and re-probes a running download, or
 * starts a new download.
 */
package com.pelmebex.talker.main.details.session

import android.os.SystemClock
import android.view.View

import com.pelmebex.talker.R

import ellevio.mango.vkcalls.VideoCallRecords
import ellevio.messenger.VideoSessionMessage
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.utils.ONCE_CLICK_SHORT_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

internal class RecordClickListener(
	private val item: VideoSessionDetailsFragment.RecordItem,
	private val state: VideoSessionMessage.CalculatedInfo.Record.State?,
	private val holder: VideoSessionDetailsFragment.RecordItem.ViewHolder,
	private val listener: CardSheetAdapter.Listener,
	private val sheet: CardSheet,
	private val callRecords: VideoCallRecords,
) : View.OnClickListener {
	override fun onClick(v: View) {
		// The debounce state is shared across listeners, so a tap goes through only if it is on a
		// different view or if ONCE_CLICK_SHORT_TIMEOUT has passed since the last tap. A second
		// tap on the same view within that time is ignored.
		if (setOnClickOnceListener_lastView != System.identityHashCode(v) ||
			SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked >=
			ONCE_CLICK_SHORT_TIMEOUT
		) {
			// The view and time are saved before the checks below, so taps that only show an alert
			// also start the debounce window.
			setOnClickOnceListener_lastView = System.identityHashCode(v)
			setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()

			val id = item.record.id

			if (state == VideoSessionMessage.CalculatedInfo.Record.State.DELETED) {
				val context = holder.views.rootView.getContext()
				ServiceAlertDialog.show(context, R.string.videocall_record_deleted)
				return
			}
			if (state == VideoSessionMessage.CalculatedInfo.Record.State.MOVED_TO_CLIENT_STORAGE) {
				val context = holder.views.rootView.getContext()
				ServiceAlertDialog.show(context, R.string.videocall_record_external_storage)
				return
			}
			if (item.callEnded == true) {
				// holder.hasVideo is checked before holder.isDownload, so a row with both set
				// opens the video and does not cancel the download.
				if (holder.hasVideo) {
					listener.onCardSheetItemClick(sheet, item, 1, v)
				} else if (holder.isDownload) {
					// The running download is cancelled first, then the record is probed again by
					// id and file name.
					callRecords.cancelDownload(id)
					callRecords.probeRecord(id, item.recordFileName)
				} else {
					callRecords.downloadRecord(id, item.msgId, item.recordFileName)
				}
			}
		}
	}
}
