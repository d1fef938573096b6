/*
 * Builds the storage settings page, which has links to the cleanup and autoload editor activities,
 * a summary of the autoload setting, and two actions that clear chat history and call history.
 * Each clear action first asks for confirmation in an AlertFragment. Its Delete button posts a
 * call back to the parent StorageFragment, which checks connectivity, shows a non-cancelable
 * progress dialog, registers a listener and then starts the removal. That listener unregisters
 * itself and dismisses the dialog when its removal callback arrives. onDestroy unregisters both
 * listeners and dismisses the dialog in case the fragment goes away first.
 */
package com.pelmebex.talker.settings.details

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.pelmebex.talker.R
import com.pelmebex.talker.settings.details.editors.AutoloadActivity
import com.pelmebex.talker.settings.details.editors.StorageCleanupActivity

import ellevio.classes.TaskState
import ellevio.messenger.CallItem
import ellevio.messenger.CallListType
import ellevio.messenger.Calling
import ellevio.messenger.CallsRepository
import ellevio.messenger.Chatting
import ellevio.messenger.EndpointCallbacks
import ellevio.ui.dialogs.IndeterminateProgressDialog
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.ui.dialogs.getLogged
import ellevio.ui.dsl.ReferenceOption
import ellevio.ui.dsl.SeparatorOption
import ellevio.ui.dsl.referenceOption
import ellevio.ui.dsl.separator
import ellevio.ui.dsl.valueOption
import ellevio.ui.helpers.dip
import ellevio.utils.OnBackPressedListener
import ellevio.utils.createThemedYesNo
import ellevio.utils.isInternetAvailable
import ellevio.utils.showWhenResumed
import ellevio.utils.uiHandler

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class StorageFragment : SettingsPage(),
    OnBackPressedListener {

    override val titleResId: Int = R.string.settings_storage

    /**
     * These dependencies are resolved from Injekt when the fragment instance is constructed,
     * before any view exists.
     */
    private val chatting: Chatting = Injekt.get()
    private val calling: Calling = Injekt.get()
    private val callsRepository: CallsRepository.MediatorRepository = Injekt.get()
    private val endpointCallbacks: EndpointCallbacks = Injekt.get()

    /**
     * The autoload row is kept so updateDownload can rewrite its summary later. It stays null
     * until inflateSettings runs, so an earlier updateDownload call does nothing.
     */
    private var downloadItem: ReferenceOption? = null

    /**
     * Rows appear in the order the DSL calls are made, with separators grouping the attachment
     * options apart from the two clear actions.
     */
    override fun inflateSettings(parent: ViewGroup) {
        with(parent) {
            referenceOption {
                titleResource = R.string.settings_attachments_storage_usage
                dividerHasPadding = false
                dividerVisible = true

                // Each editor activity receives the same string resource as this row's title
                // through the titleResource extra.
                onClicked {
                    val intent = Intent(context, StorageCleanupActivity::class.java)
                    intent.putExtra("titleResource", R.string.settings_attachments_storage_usage)
                    context.startActivity(intent)
                }
            }
            separator {
                titleResource = R.string.settings_attachments
                type = SeparatorOption.Type.Middle
            }
            referenceOption {
                downloadItem = this
                titleResource = R.string.settings_attachments_autoload
                dividerHasPadding = false
                dividerVisible = true

                onClicked {
                    val intent = Intent(context, AutoloadActivity::class.java)
                    intent.putExtra("titleResource", R.string.settings_attachments_autoload)
                    context.startActivity(intent)
                }
            }
            // This is called right after downloadItem is assigned, so the summary is filled on the
            // first inflate and not only in onResume.
            updateDownload()
            separator {
                type = SeparatorOption.Type.Middle
            }
            valueOption {
                titleResource = R.string.settings_personal_data_clear_conversations
                dividerVisible = true

                // The hint resource passed here is also the key AlertFragment uses to pick which
                // removal to run.
                onClicked {
                    AlertFragment.newInstance(R.string.settings_personal_data_clear_conversations_hint)
                        .showWhenResumed(this@StorageFragment)
                }
            }
            valueOption {
                titleResource = R.string.settings_personal_data_clear_calls
                dividerVisible = true

                onClicked {
                    AlertFragment.newInstance(R.string.settings_personal_data_clear_calls_hint)
                        .showWhenResumed(this@StorageFragment)
                }
            }
            separator {
                type = SeparatorOption.Type.Last
                thickness = dip(context, 8)
            }
        }
    }

    /**
     * Returns true only while a removal's progress dialog is set, and false otherwise.
     */
    override fun onBackPressed(toolbarAction: Boolean): Boolean {
        return progressDialog != null
    }

    /**
     * Unregistering here keeps a removal that finishes after destruction from calling back into
     * this fragment. Because the dialog field is shared, clearing it also releases the back-press
     * block for any other instance.
     */
    override fun onDestroy() {
        endpointCallbacks.removeListener(callbacksListener)
        callsRepository.getPersistent(CallListType.ANY).removeListener(callsRepositoryListener)
        progressDialog?.dismiss()
        progressDialog = null
        super.onDestroy()
    }

    /**
     * Refreshes the summary when the user returns, for example from AutoloadActivity, where the
     * flags may have changed.
     */
    override fun onResume() {
        super.onResume()
        updateDownload()
    }

    fun updateDownload() {
        val attachments = settings.attachments
        // The combined case must be checked first, or the mobile-only branch would catch it. For
        // example, mobile=true and wifi=false selects the mobile string, and both false selects
        // none.
        downloadItem?.summaryResource = when {
            attachments.autoDownloadOnMobile && attachments.autoDownloadOnWifi ->
                R.string.settings_attachments_autoload_state_mobile_wifi
            attachments.autoDownloadOnMobile -> R.string.settings_attachments_autoload_state_mobile
            attachments.autoDownloadOnWifi -> R.string.settings_attachments_autoload_state_wifi
            else -> R.string.settings_attachments_autoload_state_none
        }
    }

    // Listeners

    private val callbacksListener = object : EndpointCallbacks.Listener {
        override fun onChatsHistoryRemoved(success: Boolean) {
            // Removing itself makes the listener fire once per removal. The dialog is dismissed
            // whether or not success is true.
            endpointCallbacks.removeListener(this)
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    /**
     * Only onRemoved acts. The other callbacks are left empty because this page only waits for the
     * history clear to finish.
     */
    private val callsRepositoryListener = object : CallsRepository.OnlineRepository.UIListener {
        override fun onAdded(call: CallItem) {}

        override fun onChangedByOnline(
            minSid: Long,
            maxSid: Long,
            calls: List<CallItem>,
        ) {
        }

        override fun onChangedByRequest(
            minSid: Long,
            maxSid: Long,
            calls: List<CallItem>,
        ) {
        }

        override fun onError(error: String) {}

        // Removal of any sid range counts as completion of the clear request.
        override fun onRemoved(minSid: Long, maxSid: Long) {
            callsRepository.getPersistent(CallListType.ANY).removeListener(this)
            progressDialog?.dismiss()
            progressDialog = null
        }

        override fun onRequestState(state: TaskState) {}

        override fun onUpdated(call: CallItem) {}
    }

    class AlertFragment : DialogFragment() {
        companion object {
            private const val ARG_ID = "id"

            /**
             * The text resource stored in arguments serves both as the dialog message and as the
             * selector for the action.
             */
            fun newInstance(textResId: Int): AlertFragment {
                return AlertFragment().apply {
                    arguments = Bundle().apply { putInt(ARG_ID, textResId) }
                }
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val context = requireContext()
            // If the fragment was built without newInstance, an empty Bundle is used and getInt
            // returns 0, which matches neither branch, so Delete only dismisses.
            if (arguments == null) {
                arguments = Bundle()
            }
            val id = arguments!!.getInt(ARG_ID)
            // If the dialog's parent fragment is not a StorageFragment, the safe cast yields null
            // and Delete does nothing beyond dismissing.
            val dialog = AlertDialog.Builder(context).getLogged().setMessage(id)
                .setNegativeButton(R.string.btn_cancel) { dialog, _ -> dialog.dismiss() }
                .setPositiveButton(R.string.btn_delete) { dialog, _ ->
                    dialog.dismiss()
                    (parentFragment as? StorageFragment)?.let { fragment ->
                        when (id) {
                            R.string.settings_personal_data_clear_conversations_hint -> {
                                // Posting runs the removal in a later handler message instead of
                                // inside the button click callback.
                                uiHandler.post {
                                    fragment.removeChatsHistory()
                                }
                            }
                            R.string.settings_personal_data_clear_calls_hint -> {
                                uiHandler.post {
                                    fragment.removeCallsHistory()
                                }
                            }
                            else -> Unit
                        }
                    }
                }
                .createThemedYesNo()
            return dialog
        }
    }

    // Logic

    private fun removeChatsHistory() {
        // Returns silently when the fragment is no longer attached to a context.
        val context = context ?: return
        // Without connectivity, only an alert is shown. No progress dialog or listener is set up,
        // so back navigation stays unblocked.
        if (!context.isInternetAvailable()) {
            ServiceAlertDialog.show(context, R.string.error_no_internet_connection)
        } else {
            // The dialog cannot be cancelled by touch or back, so it stays until a listener or
            // onDestroy dismisses it.
            progressDialog = IndeterminateProgressDialog(context).apply {
                setCanceledOnTouchOutside(false)
                setCancelable(false)
                setMessage(resources.getString(R.string.please_wait))
                show()
            }
            // Removing before adding prevents a second registration when an earlier removal's
            // listener is still attached.
            endpointCallbacks.removeListener(callbacksListener)
            endpointCallbacks.addListener(callbacksListener)
            chatting.removeChatsHistory()
        }
    }

    private fun removeCallsHistory() {
        val context = context ?: return
        if (!context.isInternetAvailable()) {
            ServiceAlertDialog.show(context, R.string.error_no_internet_connection)
        } else {
            progressDialog = IndeterminateProgressDialog(context).apply {
                setCanceledOnTouchOutside(false)
                setCancelable(false)
                setMessage(resources.getString(R.string.please_wait))
                show()
            }
            // This mirrors removeChatsHistory, but listens on the persistent ANY call list, whose
            // onRemoved marks completion.
            callsRepository.getPersistent(CallListType.ANY).removeListener(callsRepositoryListener)
            callsRepository.getPersistent(CallListType.ANY).addListener(callsRepositoryListener)
            calling.clearCallsHistory()
        }
    }

    companion object {
        // Shared by all instances so a pending removal keeps blocking back navigation
        private var progressDialog: IndeterminateProgressDialog? = null
    }
}
