/*
 * Lists the user's authorized devices in two card sheets, one for this device and one for all
 * others, and lets the user deauthorize another device from an item's context menu. While the page
 * is resumed it listens to the device storage and the status storage, and either source rebuilds
 * both sheets through updateDevicesList. A long press on an eligible item opens DeauthorizeDialog.
 * The dialog checks connectivity, pushes statistics events and posts a deauthorize request for the
 * device's global id.
 */
package com.pelmebex.talker.settings.details

import android.app.Dialog
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentSettingsDevicesBinding

import ellevio.api.myAccount
import ellevio.messenger.Profile
import ellevio.messenger.Session
import ellevio.messenger.Statistics
import ellevio.messenger.Status
import ellevio.messenger.StatusStorage
import ellevio.messenger.UserDevice
import ellevio.messenger.UserDeviceStorage
import ellevio.singletons.Log
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetItem
import ellevio.ui.adapters.addIfNewOrRemoveIfEmpty
import ellevio.ui.adapters.cardsheet
import ellevio.ui.adapters.setCardSheetAdapter
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.utils.TAG
import ellevio.utils.createThemedYesNo
import ellevio.utils.isInternetAvailable
import ellevio.utils.showToast
import ellevio.utils.showWhenResumed
import ellevio.utils.uiHandler

import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class DevicesFragment : SettingsPage() {

    private val userDevices = injekt.get<UserDeviceStorage>()
    private val statuses = injekt.get<StatusStorage>()
    private val thisDeviceId = injekt.get<Profile>().deviceId
    private val session = injekt.get<Session>()
    private val profile = injekt.get<Profile>()

    /**
     * The binding exists only between onCreateView and onDestroyView, and reading fragmentView
     * outside that window throws.
     */
    private var _fragmentView: FragmentSettingsDevicesBinding? = null
    private val fragmentView get() = _fragmentView!!

    override val titleResId = R.string.navigation_devices

    /**
     * For any other device item this opens DeauthorizeDialog with the device's global id. The
     * dialog title is the item title, or an empty string if there is none.
     */
    private val sheetAdapter = CardSheetAdapter(object : CardSheetAdapter.Listener {
        override fun onCardSheetGetContextMenu(sheet: CardSheet, item: CardSheetItem, menu: ContextMenu): Boolean {
            // Devices without a global id and this device cannot be deauthorized here
            if (item !is DeviceSheetItem ||
                item.device.globalId.isEmpty() || item.device.globalId == profile.deviceId) {
                return true
            }

            val title = item.title?.toString() ?: ""
            val fragment = DeauthorizeDialog.newInstance(item.device.globalId, title)
            // The dialog class name serves as the fragment tag.
            fragment.showWhenResumed(lifecycle, parentFragmentManager, fragment::class.java.name)
            return true
        }
    })

    private val devicesListener = object : UserDeviceStorage.Listener {
        override fun onUserDeviceChanged(devices: List<UserDevice>) {
            devices?.let {
                updateDevicesList(devices)
            }
        }
    }

    /**
     * Only changes to the user's own account trigger a refresh, and the refresh rebuilds from the
     * storage's current list.
     */
    private val statusListener = object : StatusStorage.Listener {
        override fun onStatusChanged(account: String, status: Status) {
            if (account == myAccount) {
                // Own status has changed, so refreshing the device list.
                devicesListener.onUserDeviceChanged(userDevices.devices())
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _fragmentView = FragmentSettingsDevicesBinding.inflate(inflater, container, false)
        val view = fragmentView.root
        rootView = view

        val frame = fragmentView.frame
        inflateSettings(frame)

        return _fragmentView?.root
    }

    override fun onDestroyView() {
        _fragmentView = null
        super.onDestroyView()
    }

    override fun inflateSettings(parent: ViewGroup) {
        fragmentView.list.layoutManager = LinearLayoutManager(fragmentView.list.context)
        fragmentView.list.setCardSheetAdapter(sheetAdapter)

        fragmentView.list.adjustSystemInsets(bottom = true)
    }

    override fun onResume() {
        super.onResume()

        // Both listeners are subscribed before the initial list is pushed, so later changes also
        // reach the sheets. The initial list is requested with devices(true), while status-driven
        // refreshes call devices() without the flag.
        userDevices
                .addListener(devicesListener)
        statuses.addListener(statusListener)
        devicesListener.onUserDeviceChanged(userDevices.devices(true))
    }

    override fun onPause() {
        // The error toast from the dialog is cancelled and released so it does not outlive the
        // page.
        DeauthorizeDialog.lastErrorToast?.cancel()
        DeauthorizeDialog.lastErrorToast = null

        // Unsubscribing here keeps storage callbacks from touching the sheets while paused or
        // after the view is gone.
        statuses.removeListener(statusListener)
        userDevices.removeListener(devicesListener)

        super.onPause()
    }

    /**
     * Both sheets are rewritten in place, overwriting existing slots and adding new ones, and each
     * is then trimmed to the number of slots written. For example, with devices [A, B, C] where B
     * is this device, the current sheet holds B in slot 0 and is trimmed to 1. The active sheet
     * holds A in slot 0 and C in slot 1 and is trimmed to 2.
     */
    private fun updateDevicesList(devices: List<UserDevice>) {
        val currentSheet = sheetAdapter.cardsheet(getString(R.string.devices_current), id = 1).updateItems { sheet ->
            // Our device first
            val thisDeviceIndex = devices.indexOfFirst { it.globalId == thisDeviceId }
            if (thisDeviceIndex >= 0) {
                if (sheet.items.size > 0) {
                    sheet.updateItem(0, DeviceSheetItem(sheet, devices[thisDeviceIndex], thisDeviceId, session))
                } else {
                    sheet.addItem(DeviceSheetItem(sheet, devices[thisDeviceIndex], thisDeviceId, session))
                }
            }
            sheet.trimItems(if (thisDeviceIndex >= 0) 1 else 0)
        }
        sheetAdapter.addIfNewOrRemoveIfEmpty(currentSheet)

        val activeSheet = sheetAdapter.cardsheet(getString(R.string.devices_active), id = 2)
                .updateItems { sheet ->
                    var index = 0
                    for (userDevice in devices) {
                        if (userDevice.globalId != thisDeviceId) {
                            if (index < sheet.items.size) {
                                sheet.updateItem(index, DeviceSheetItem(sheet, userDevice, thisDeviceId, session))
                            } else {
                                sheet.addItem(DeviceSheetItem(sheet, userDevice, thisDeviceId, session))
                            }
                            index++
                        }
                    }

                    sheet.trimItems(index)
                }
        sheetAdapter.addIfNewOrRemoveIfEmpty(activeSheet)
    }

    class DeauthorizeDialog : DialogFragment() {
        companion object {
            private const val DIALOG_DEVICE_ID = "delRequestDeviceId"

            private const val DIALOG_DEVICE_NAME = "delRequestDeviceName"

            fun newInstance(deviceId: String, deviceName: String) =
                DeauthorizeDialog().apply {
                    arguments = Bundle().apply {
                        putString(DIALOG_DEVICE_ID, deviceId)
                        putString(DIALOG_DEVICE_NAME, deviceName)
                    }
                }

            /**
             * This is shared by all dialog instances. It is set when the delete is refused for
             * lack of internet, and the fragment's onPause cancels and clears it.
             */
            var lastErrorToast: Toast? = null
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val activity = requireContext()
            if (arguments == null) arguments = Bundle()
            val deviceId = arguments!!.getString(DIALOG_DEVICE_ID) as String
            val deviceName = arguments!!.getString(DIALOG_DEVICE_NAME)
            return AlertDialog.Builder(activity)
                    .setTitle(deviceName)
                    .setMessage(R.string.devices_delete_warning)
                    .setNegativeButton(R.string.btn_cancel) { dialog, id ->
                        dialog.dismiss()
                    }
                    .setPositiveButton(R.string.btn_delete) { dialog, id ->
                        try {
                            // When offline, only a toast is shown and no request is made.
                            // Otherwise statistics are pushed first and the deauthorize call is
                            // posted to the UI handler, so it runs after this click handler
                            // returns.
                            if (!activity.isInternetAvailable()) {
                                lastErrorToast = showToast(getString(R.string.error_no_internet_connection))
                            } else {
                                injekt.get<Statistics>().pushEvents()
                                uiHandler.post {
                                    // Send device deauthorize request to server
                                    injekt.get<Session>().deauthorize(deviceId)
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception from these steps is logged, and the dialog still
                            // closes.
                            Log.e(TAG, "Device deletion exception", e)
                        }

                        dialog.dismiss()
                    }
                    .createThemedYesNo()
        }
    }
}
