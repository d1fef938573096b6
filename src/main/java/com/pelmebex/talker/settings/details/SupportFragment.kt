/*
 * Builds the support settings page from option views added in code: four FAQ rows, a help link, an
 * optional support-tickets row, a bug report row, a red reset row and contact rows, split by 8 dp
 * separators. The tickets row appears only when `config.serverToggles.useBpm` is set. Its summary
 * shows the active ticket count, collected from the injected `SupportTickets` flow while the page
 * is started. The reset row opens `RestartDialog`, which wipes local data, shows a progress dialog
 * and finishes the host activity one second later.
 */
package com.pelmebex.talker.settings.details

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.details.editors.FaqActivity
import com.pelmebex.talker.tickets.SupportTicketsActivity
import kotlinx.coroutines.launch
import ellevio.config
import ellevio.api.tickets.SupportTickets
import ellevio.api.tickets.TicketShort
import ellevio.api.tickets.isActiveTicket
import ellevio.messenger.AppDataController
import ellevio.singletons.Metrica
import ellevio.ui.dialogs.CallOptionsDialog
import ellevio.ui.dialogs.IndeterminateProgressDialog
import ellevio.ui.dialogs.SendReportActivity
import ellevio.ui.dialogs.logged
import ellevio.ui.dsl.DslException
import ellevio.ui.dsl.ReferenceOptionWithPoint
import ellevio.ui.dsl.ReferenceValueOption
import ellevio.ui.dsl.SeparatorOption
import ellevio.ui.dsl.detailItem
import ellevio.ui.helpers.dip
import ellevio.utils.asNormalizedPhone
import ellevio.utils.createThemedYesNo
import ellevio.utils.openUrlWithBrowser
import ellevio.utils.showWhenResumed
import ellevio.utils.uiHandler
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class SupportFragment : SettingsPage() {

    override val titleResId: Int = R.string.navigation_support

    /**
     * Resolved from Injekt when the fragment is constructed; its `initialized` flag decides both
     * whether a refresh is requested and whether collected values reach the summary.
     */
    private val tickets: SupportTickets = Injekt.get()
    /**
     * Stays null unless the tickets row is built, so `updateSupportTicketsCount` is a no-op when
     * `useBpm` is off.
     */
    private var supportTickets: ReferenceValueOption? = null

    override fun inflateSettings(parent: ViewGroup) {
        // `parent` is a `ViewGroup`, and so a `ViewManager`; `group` and `manager` are the same
        // object, used for `addView` of raw option views and for the `detailItem` extension
        // respectively.
        val manager = parent as ViewManager
        val group = manager as? ViewGroup ?: throw DslException("$manager is the wrong parent")

        // Each FAQ row starts `FaqActivity` with its own title string resource under the
        // "titleResource" extra, the same resource it shows as its title.
        group.addView(ReferenceOptionWithPoint(group.context).apply {
            titleResource = R.string.support_faq1
            dividerHasPadding = false
            onClicked {
                context.startActivity(Intent(context, FaqActivity::class.java).apply {
                    putExtra("titleResource", R.string.support_faq1)
                })
            }
            dividerVisible = true
        })
        group.addView(ReferenceOptionWithPoint(group.context).apply {
            titleResource = R.string.support_faq2
            dividerHasPadding = false
            onClicked {
                context.startActivity(Intent(context, FaqActivity::class.java).apply {
                    putExtra("titleResource", R.string.support_faq2)
                })
            }
            dividerVisible = true
        })
        group.addView(ReferenceOptionWithPoint(group.context).apply {
            titleResource = R.string.support_faq3
            dividerHasPadding = false
            onClicked {
                context.startActivity(Intent(context, FaqActivity::class.java).apply {
                    putExtra("titleResource", R.string.support_faq3)
                })
            }
            dividerVisible = true
        })
        group.addView(ReferenceOptionWithPoint(group.context).apply {
            titleResource = R.string.support_faq4
            dividerHasPadding = false
            onClicked {
                context.startActivity(Intent(context, FaqActivity::class.java).apply {
                    putExtra("titleResource", R.string.support_faq4)
                })
            }
            dividerVisible = true
        })
        group.addView(SeparatorOption(group.context).apply {
            type = SeparatorOption.Type.Middle
            // `dip` turns 8 into pixels for the current density, so separator height matches
            // across screens.
            thickness = context.dip(8)
        })
        manager.detailItem(R.drawable.settings_icon_help, R.string.support_help, null, true).onClicked {
            parent.context.openUrlWithBrowser("https://support.example/help/android/")
        }

        if (config.serverToggles.useBpm) {
            supportTickets = manager.detailItem(R.drawable.settings_icon_chats, R.string.support_tickets_mango_talker, null, true).onClicked {
                Metrica.reportEvent(Metrica.Events.BPM_FROM_SETTINGS)
                SupportTicketsActivity.show(parent.context)
            }
            // Only asks for a refresh before the first load has completed, so reopening the page
            // reuses the already loaded list.
            if (!tickets.initialized) tickets.refreshTickets()
            // keeps the active ticket count in the summary while the page is started
            lifecycleScope.launch {
                // Collection runs only while the fragment is at least STARTED; it is cancelled on
                // stop and started again on the next start.
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    tickets.tickets.collect {
                        // A value is forwarded only once `tickets.initialized` is true; otherwise
                        // null is passed, which leaves the summary as an empty string.
                        updateSupportTicketsCount(it?.valueIfSuccess().takeIf { tickets.initialized })
                    }
                }
            }
        }

        group.addView(ReferenceValueOption(group.context).apply {
            iconResource = R.drawable.settings_icon_bug
            titleResource = R.string.bugreport_send
            summary = null
            onClicked {
                context.startActivity(Intent(context, SendReportActivity::class.java).apply {
                    putExtra("titleResource", R.string.bugreport_send)
                })
            }
            dividerVisible = false
        })

        group.addView(SeparatorOption(group.context).apply {
            type = SeparatorOption.Type.Middle
            thickness = context.dip(8)
        })
        val resetOption = manager.detailItem(R.drawable.chat_download_reload, R.string.support_reset_title, null, true)
        // The lookup is null-safe, so a row layout without `R.id.title` keeps its default color.
        resetOption.findViewById<TextView>(R.id.title)
            ?.setTextColor(ContextCompat.getColor(resetOption.context, R.color.alert_item_red2))
        resetOption.onClicked {
            val restartDialog = RestartDialog()
            // Deferred until the lifecycle is resumed, and tagged with the dialog's class name in
            // the child fragment manager.
            restartDialog.showWhenResumed(lifecycle, childFragmentManager, restartDialog.javaClass.name)
        }

        group.addView(SeparatorOption(group.context).apply {
            titleResource = R.string.support_contacts
            type = SeparatorOption.Type.Middle
            thickness = context.dip(8)
        })
        manager.detailItem(R.drawable.contact_edit_phone, R.string.support_contacts_phone, null, true).onClicked {
            // The dialed number is the same string shown as the row title, normalized by
            // `asNormalizedPhone` before `CallOptionsDialog` receives it.
            val phone = getString(R.string.support_contacts_phone)
            CallOptionsDialog.call(this@SupportFragment, phone.asNormalizedPhone, null)
        }
        manager.detailItem(R.drawable.settings_icon_vk, R.string.support_contacts_vk, null, true).onClicked {
            parent.context.openUrlWithBrowser("https://vk.com/example_support")
        }
        group.addView(SeparatorOption(group.context).apply {
            type = SeparatorOption.Type.Last
            thickness = context.dip(8)
        })

        (rootView as? ScrollView)?.smoothScrollTo(0, 0)
    }

    private fun updateSupportTicketsCount(tickets: List<TicketShort>?) {
        // Counts tickets whose status passes `isActiveTicket`; for example, three tickets with two
        // active show "2", and a null list gives "".
        supportTickets?.summary = tickets?.count { it.status.isActiveTicket }?.toString().orEmpty()
    }

    /**
     * A nested, non-inner class, so it has no reference to the page and reaches it through
     * `parentFragment` at click time.
     */
    class RestartDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = this@RestartDialog
            return AlertDialog.Builder(requireContext()).logged
                .setTitle(R.string.support_reset_title)
                .setMessage(R.string.support_reset_text)
                .setCancelable(true)
                .setPositiveButton(R.string.support_reset_action) { _, _ ->
                    AppDataController.resetAllSettingsAndLocalData()
                    // Data is reset before the dialog is dismissed and before the parent is looked
                    // up, so the reset happens even if the rest of the handler exits early.
                    dialog.dismiss()
                    val parent = dialog.parentFragment as? SupportFragment
                    // Without a context there is nowhere to show progress; the handler tries to
                    // finish the activity and returns.
                    val parentContext = parent?.context ?: run {
                        parent?.activity?.finish()
                        return@setPositiveButton
                    }

                    // The progress dialog is built on the parent's context because this dialog has
                    // already been dismissed.
                    IndeterminateProgressDialog(parentContext).apply {
                        setMessage(dialog.getString(R.string.support_reset_title))
                        setCancelable(true)
                        // closes the activity after a short delay
                        uiHandler.postDelayed({
                            // After the 1000 ms delay on `uiHandler`, the progress dialog is
                            // closed and the host activity is finished; this is the only place the
                            // successful path ends the activity.
                            dismiss()
                            parent?.activity?.finish()
                        }, 1000L)
                        show()
                    }
                }
                .setNegativeButton(R.string.btn_cancel) { _, _ -> dismiss() }
                .createThemedYesNo()
        }
    }
}
