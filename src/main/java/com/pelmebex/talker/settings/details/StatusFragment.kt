/*
 * Settings page for choosing one's own status: online, away or do-not-disturb, with a check mark
 * on the current choice. inflateSettings builds the three rows and keeps references to them.
 * Online and away change the status through the session at once. Do-not-disturb first opens an
 * editor activity and only applies the status when that activity returns a positive end time. A
 * listener registered from onResume until onPause keeps the check marks in step with status
 * changes for the own account made elsewhere.
 */
package com.pelmebex.talker.settings.details

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.details.editors.DndSettingsActivity
import java.util.Date
import ellevio.api.myAccount
import ellevio.messenger.Profile
import ellevio.messenger.Session
import ellevio.messenger.Status
import ellevio.messenger.StatusStorage
import ellevio.messenger.StatusType
import ellevio.ui.dsl.DslException
import ellevio.ui.dsl.ReferenceCheckedValueOption
import ellevio.ui.dsl.SeparatorOption
import ellevio.ui.dsl.detailCheckedItem
import ellevio.ui.helpers.dip
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class StatusFragment : SettingsPage() {
    private val statusStorage: StatusStorage = injekt.get()
    private val profile: Profile = injekt.get()
    private val session: Session = injekt.get()

    /**
     * Ignores other accounts and redraws from profile.status, not from the status argument it
     * receives.
     */
    private val statusListener = object : StatusStorage.Listener {
        override fun onStatusChanged(account: String, status: Status) {
            if (account == myAccount) {
                updateStatus(profile.status)
            }
        }
    }
    /**
     * These stay null until inflateSettings runs, so updateStatus quietly skips any row not yet
     * built.
     */
    private var statusOnline: ReferenceCheckedValueOption? = null
    private var statusAway: ReferenceCheckedValueOption? = null
    private var statusOccupied: ReferenceCheckedValueOption? = null
    override val titleResId: Int = R.string.status

    /**
     * Removing the listener here, paired with adding it in onResume, stops redraws while the page
     * is not in the foreground.
     */
    override fun onPause() {
        statusStorage.removeListener(statusListener)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        statusStorage.addListener(statusListener)
        updateStatus(profile.status)
    }

    private fun changeStatus(status: Status, due: Date?) {
        session.changeStatus(status, due)
        // Redraws the check marks right away from the requested status instead of waiting for the
        // listener.
        updateStatus(status)
    }

    /**
     * For example, AWAY shows only the away check mark; a type outside these three hides all of
     * them.
     */
    private fun updateStatus(status: Status) {
        statusOnline?.checkedIcon?.visibility = if (status.type == StatusType.ONLINE) View.VISIBLE else View.GONE
        statusAway?.checkedIcon?.visibility = if (status.type == StatusType.AWAY) View.VISIBLE else View.GONE
        statusOccupied?.checkedIcon?.visibility = if (status.type == StatusType.OCCUPIED) View.VISIBLE else View.GONE
    }

    override fun inflateSettings(parent: ViewGroup) {
        val statusType = profile.status.type
        // parent must also be a ViewGroup, or the separator step below throws DslException.
        val manager: ViewManager = parent
        statusOnline = manager.detailCheckedItem(R.drawable.drawer_status_online, R.string.status_online, statusType == StatusType.ONLINE).apply {
            onClicked {
                // copy keeps the rest of the current status and changes only its type; no due date
                // is passed.
                changeStatus(profile.status.copy(type = StatusType.ONLINE), null)
            }
        }
        statusAway = manager.detailCheckedItem(R.drawable.drawer_status_away, R.string.status_away, statusType == StatusType.AWAY).apply {
            onClicked {
                changeStatus(profile.status.copy(type = StatusType.AWAY), null)
            }
        }
        statusOccupied = manager.detailCheckedItem(R.drawable.drawer_status_occupied, R.string.status_dnd, statusType == StatusType.OCCUPIED).apply {
            onClicked {
                // Status is left unchanged here; it only changes once onActivityResult2 gets a
                // result.
                DndSettingsActivity.startForResult(this@StatusFragment, REQUEST_DND_SETTINGS)
            }
        }
        val group = manager as? ViewGroup ?: throw DslException("$manager is the wrong parent")
        group.addView(SeparatorOption(group.context).apply {
            type = SeparatorOption.Type.Last
            thickness = context.dip(8)
        })
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_DND_SETTINGS) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val timeEnd = data.getLongExtra("arg1", -1L)
                // A missing extra reads as -1, so cancelling, or any end time of zero or below,
                // leaves the status as it was.
                if (timeEnd > 0) {
                    changeStatus(profile.status.copy(type = StatusType.OCCUPIED), Date(timeEnd))
                    DndAlertDialog.show(requireContext())
                }
            }
        }
    }

    companion object {
        const val REQUEST_DND_SETTINGS = 1
    }
}
