/*
 * Shows a read-only technical summary of one call, such as duration, connection path, codec,
 * ending code, incoming timings and quality charts. The companion's show packs the call's identity
 * and basic facts into Intent extras, and onCreate reads them back into fields. updateInfo then
 * asks CallsTechInfo for the record that matches contextId and startTime, and the callback
 * rebuilds three card sheets in the adapter. The activity closes itself when no record comes back.
 * The lookup runs on create and again on every resume, so the sheets are refreshed in place rather
 * than built once.
 */
package com.pelmebex.talker.main.details.call

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.pelmebex.talker.R
import ellevio.messenger.CallMessage.MangoCallState
import ellevio.messenger.CallsTechInfo
import ellevio.messenger.CallsTechInfo.CallTechInfo
import ellevio.singletons.Clock
import ellevio.ui.RecyclerViewActivity
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.addIfNewOrRemoveIfEmpty
import ellevio.ui.adapters.addOrUpdate
import ellevio.ui.adapters.cardsheet
import ellevio.ui.adapters.nameValueItem
import ellevio.ui.adapters.setCardSheetAdapter
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.configureBackNavigation
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class CallTechInfoActivity : RecyclerViewActivity(R.layout.activity_call_details) {

    companion object {
        const val EXTRA_CONTEXT_ID = "contextId"
        const val EXTRA_CALL_OUTGOING = "outgoing"
        const val EXTRA_CALL_STATE = "state"
        const val EXTRA_START_TIME = "startTime"
        const val EXTRA_DURATION = "duration"

        /**
         * The state is sent as its value string, and onCreate turns it back with
         * MangoCallState.byOrdinal, so both sides must stay in step.
         */
        fun show(
            context: Context,
            contextId: String,
            outgoing: Boolean,
            state: MangoCallState,
            startTime: Long,
            duration: Long
        ) {
            context.startActivity(
                Intent(context, CallTechInfoActivity::class.java).apply {
                    putExtra(EXTRA_CONTEXT_ID, contextId)
                    putExtra(EXTRA_CALL_OUTGOING, outgoing)
                    putExtra(EXTRA_CALL_STATE, state.value)
                    putExtra(EXTRA_START_TIME, startTime)
                    putExtra(EXTRA_DURATION, duration)
                }
            )
        }
    }

    private val callsTechInfo: CallsTechInfo = Injekt.get()
    /**
     * This getter calls findViewById on every access instead of caching the view.
     */
    private val toolbar: Toolbar get() = findViewById<Toolbar>(R.id.toolbar)

    /**
     * These defaults remain in effect when the launching Intent has no extras, for example an
     * empty contextId and a start time of 0.
     */
    private var state: MangoCallState = MangoCallState.DISCONNECTED
    private var contextId = ""
    private var startTime: Long = 0
    private var outgoing = false
    private var duration: Long = 0

    /**
     * The listener is an empty object, so the sheets react to no item events.
     */
    private val sheetAdapter = CardSheetAdapter(object : CardSheetAdapter.Listener {})

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        adjustActivityInsets(
            StatusStyle.dark,
            topBound = toolbar,
            bottomBound = rv,
            navigationBarStyle = NavigationStyle.settings,
        )

        toolbar.configureBackNavigation(this)
        supportActionBar?.setTitle(R.string.call_info_tech_info)

        // contextId and startTime together form the lookup key that updateInfo passes to
        // CallsTechInfo.
        contextId = intent.extras?.getString(EXTRA_CONTEXT_ID).orEmpty()
        outgoing = intent.extras?.getBoolean(EXTRA_CALL_OUTGOING) ?: false
        state = MangoCallState.byOrdinal(intent.extras?.getString(EXTRA_CALL_STATE))
        startTime = intent.extras?.getLong(EXTRA_START_TIME) ?: 0
        duration = intent.extras?.getLong(EXTRA_DURATION) ?: 0

        // The sheets are filled before the adapter is attached to rv.
        updateInfo()

        // Setup UI
        rv.setCardSheetAdapter(sheetAdapter)
    }

    override fun onResume() {
        super.onResume()
        // On first launch this runs right after the call in onCreate, so the lookup happens twice.
        updateInfo()
    }

    private fun updateInfo() {
        // The result comes back through a callback instead of a return value, and it may be null.
        callsTechInfo.get(contextId, startTime) { info -> updateInfo(info) }
    }

    private fun updateInfo(info: CallTechInfo?) {
        // A missing record leaves nothing to show, so the screen closes instead of drawing empty
        // sheets.
        if (info == null) {
            finish()
            return
        }

        // pos counts the rows written so far, so a skipped row lets the next one move up. For
        // example, a missed call with an invite time and a non-empty connection gets only the
        // connection row, at index 0.
        val mainSheet = sheetAdapter.cardsheet(null, id = 1).updateItems { sheet ->
            var pos = 0
            if (state != MangoCallState.MISSED) {
                // duration is multiplied by 1000 before formatting, so a stored 90 is passed as
                // 90000.
                sheet.addOrUpdate(
                    pos++,
                    sheet.nameValueItem(
                        getString(R.string.call_info_duration),
                        Clock.formatDurationMinutes(duration * 1000),
                        resizeValue = true,
                    )
                )
            }
            // The connection is hidden when it is empty, or when a missed call never got an invite
            // (inviteTime of 0 or less). Otherwise the second value of each pair is joined with
            // arrows.
            if (!info.connection.isEmpty() && !(state == MangoCallState.MISSED && info.inviteTime <= 0)) {
                sheet.addOrUpdate(
                    pos++,
                    sheet.nameValueItem(
                        getString(R.string.call_info_connection_name),
                        info.connection.joinToString(" → ") { connectionItem ->
                            connectionItem.second
                        },
                        resizeValue = true,
                    )
                )
            }
            // The codec and ending code appear only for calls that were not missed and only when
            // the info has them.
            if (state != MangoCallState.MISSED && !info.codec.isNullOrEmpty()) {
                sheet.addOrUpdate(
                    pos++,
                    sheet.nameValueItem(
                        getString(R.string.call_info_codec),
                        info.codec.uppercase(),
                        resizeValue = true,
                    )
                )
            }
            if (state != MangoCallState.MISSED && info.endingCode != null) {
                sheet.addOrUpdate(
                    pos++,
                    sheet.nameValueItem(
                        getString(R.string.call_info_end_code),
                        info.endingCode.toDescription(),
                        resizeValue = true,
                    )
                )
            }
            // Called with the final pos, after the optional rows above have been placed in order.
            sheet.trimItems(pos)
        }
        sheetAdapter.addIfNewOrRemoveIfEmpty(mainSheet)

        // Rows are added only for incoming calls. For outgoing calls this block adds nothing to
        // the sheet.
        val incomingSheet = sheetAdapter.cardsheet(getString(R.string.call_info_incoming_title), id = 2).updateItems { sheet ->
            if (!outgoing) {
                // A push time or invite time of 0 or less shows a placeholder string instead of a
                // formatted time. The SIP start time is always formatted as it is.
                sheet.addOrUpdate(
                    0,
                    sheet.nameValueItem(
                        name = getString(R.string.call_info_push_time),
                        value = if (info.pushTime > 0) Clock.formatDayTime(info.pushTime) else getString(
                            R.string.call_info_no_push_time
                        ),
                        resizeValue = true,
                    )
                )
                sheet.addOrUpdate(
                    1,
                    sheet.nameValueItem(
                        name = getString(R.string.call_info_sip_start_time),
                        value = Clock.formatDayTime(info.sipStartTime),
                        resizeValue = true,
                    )
                )
                sheet.addOrUpdate(
                    2,
                    sheet.nameValueItem(
                        name = getString(R.string.call_info_invite_time),
                        value = if (info.inviteTime > 0) Clock.formatDayTime(info.inviteTime) else getString(
                            R.string.call_info_no_invite_time
                        ),
                        resizeValue = true,
                    )
                )
            }
        }
        sheetAdapter.addIfNewOrRemoveIfEmpty(incomingSheet)

        // The jitter and loss items take the same startTime, duration and info. Only their
        // QualityType differs.
        val qualitySheet = sheetAdapter.cardsheet(null, id = 3).updateItems { sheet ->
            sheet.addOrUpdate(
                0,
                CallQualitySheetItem(
                    sheet,
                    type = CallQualitySheetItem.QualityType.Jitter,
                    startTime = startTime,
                    duration = duration,
                    info = info,
                ),
            )
            sheet.addOrUpdate(
                1,
                CallQualitySheetItem(
                    sheet,
                    type = CallQualitySheetItem.QualityType.Loss,
                    startTime = startTime,
                    duration = duration,
                    info = info,
                ),
            )
        }
        sheetAdapter.addIfNewOrRemoveIfEmpty(qualitySheet)
    }
}
