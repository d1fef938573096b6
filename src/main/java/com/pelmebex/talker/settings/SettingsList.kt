/*
 * Builds the master list of the settings screen: a column of rows that each open a detail page
 * through the hosting MasterDetailSettings activity, plus rows whose titles or summaries show live
 * account state. inflateSettings creates the rows and keeps references to the ones whose content
 * changes. The update methods refresh those rows from storages injected through Injekt. Listeners
 * added in onResume and removed in onPause route changes into the same update methods. onResume
 * also calls updateAll, so the rows catch up on anything that changed while paused.
 */
package com.pelmebex.talker.settings

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.fragment.app.DialogFragment

import com.pelmebex.talker.R
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.main.details.chat.media.ImageViewer
import com.pelmebex.talker.settings.details.AboutFragment
import com.pelmebex.talker.settings.details.AppearanceFragment
import com.pelmebex.talker.settings.details.AttendantFragment
import com.pelmebex.talker.settings.details.CallsFragment
import com.pelmebex.talker.settings.details.ChatFolderListFragment
import com.pelmebex.talker.settings.details.ChatsFragment
import com.pelmebex.talker.settings.details.ContactsFragment
import com.pelmebex.talker.settings.details.DevicesFragment
import com.pelmebex.talker.settings.details.NotificationsFragment
import com.pelmebex.talker.settings.details.ProfileFragment
import com.pelmebex.talker.settings.details.SettingsPage
import com.pelmebex.talker.settings.details.StatusFragment
import com.pelmebex.talker.settings.details.StorageFragment
import com.pelmebex.talker.settings.details.SupportFragment
import com.pelmebex.talker.settings.details.TelephonyFragment
import com.pelmebex.talker.settings.details.VideoCallsFragment
import com.pelmebex.talker.settings.details.WorktimeFragment
import com.pelmebex.talker.settings.details.editors.ExtraPermissionsActivity
import com.pelmebex.talker.settings.details.editors.ExtraPermissionsOnboardingActivity

import java.io.File
import java.util.Date

import ellevio.config
import ellevio.settings
import ellevio.api.displaySipAccount
import ellevio.api.myAccount
import ellevio.api.mySipAccount
import ellevio.mango.AutoAttendant.AAData
import ellevio.mango.AutoAttendant.AutoAttendant
import ellevio.messenger.AppSettings
import ellevio.messenger.Profile
import ellevio.messenger.Session
import ellevio.messenger.Statistics
import ellevio.messenger.Status
import ellevio.messenger.StatusStorage
import ellevio.messenger.StatusType
import ellevio.messenger.UserDevice
import ellevio.messenger.UserDeviceStorage
import ellevio.messenger.UserPermissions
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.singletons.Clock
import ellevio.singletons.nextMidnightMillis
import ellevio.singletons.toLocalMillis
import ellevio.ui.dsl.ProfileReferenceOption
import ellevio.ui.dsl.ReferenceValueOption
import ellevio.ui.dsl.SeparatorOption
import ellevio.ui.dsl.detailItem
import ellevio.ui.dsl.detailProfile
import ellevio.ui.dsl.hintItem
import ellevio.ui.dsl.separatorView
import ellevio.ui.elements.Toolbar
import ellevio.ui.helpers.toProfileIconId
import ellevio.ui.helpers.toProfileStringId
import ellevio.utils.createThemedYesNo
import ellevio.utils.enableBackAction
import ellevio.utils.isPackageInstalled
import ellevio.utils.setNavigationAsBack
import ellevio.utils.showWhenResumed
import ellevio.utils.openUrlWithBrowser
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.toDate

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

internal class SettingsList : SettingsPage() {

    companion object {
        /**
         * Creates a new fragment on every call. A null name, or any name not listed, yields null,
         * and callers then ignore the click. For ATTENDANT the screen-open statistic is reported
         * here, so it fires each time the mapping is requested for that page.
         */
        fun fragmentFromPage(pageName: SettingsPageName?): SettingsPage? = when (pageName) {
            SettingsPageName.PROFILE -> ProfileFragment()
            SettingsPageName.STATUS -> StatusFragment()
            SettingsPageName.ATTENDANT -> {
                Injekt.get<Statistics>().reportScreenOpenEvent(Statistics.ScreenType.ATTENDANT)
                AttendantFragment()
            }
            SettingsPageName.WORKTIME -> WorktimeFragment()
            SettingsPageName.TELEPHONY -> TelephonyFragment()
            SettingsPageName.STORAGE -> StorageFragment()
            SettingsPageName.CALLS -> CallsFragment()
            SettingsPageName.CHATS -> ChatsFragment()
            SettingsPageName.CHAT_FOLDERS -> ChatFolderListFragment()
            SettingsPageName.NOTIFICATIONS -> NotificationsFragment()
            SettingsPageName.VIDEO -> VideoCallsFragment.newInstance(false)
            SettingsPageName.CONTACTS -> ContactsFragment()
            SettingsPageName.STYLE -> AppearanceFragment.newInstance()
            SettingsPageName.DEVICES -> DevicesFragment()
            SettingsPageName.SUPPORT -> SupportFragment()
            SettingsPageName.ABOUT -> AboutFragment()
            else -> null
        }

        /**
         * Only stores the name. inflateSettings reads it in a posted runnable and then clears it,
         * so the scroll happens after the first inflation only.
         */
        fun leftPage(pageName: SettingsPageName?): SettingsList {
            return SettingsList().apply { lastSelectedOption = pageName }
        }
    }

    override var isDetail: Boolean = false
    /**
     * Set by leftPage, and consumed once after layout in inflateSettings.
     */
    private var lastSelectedOption: SettingsPageName? = null
    override val titleResId: Int = R.string.navigation_settings

    private val statusStorage: StatusStorage = Injekt.get()
    private val profile: Profile = Injekt.get()
    private val session: Session = Injekt.get()
    private val userDevices: UserDeviceStorage = Injekt.get()
    private val autoAttendant: AutoAttendant = Injekt.get()
    private val vcards: VcardStorage = Injekt.get()

    /**
     * Listeners are kept as fields so that the same instance passed to addListener in onResume can
     * be removed in onPause.
     */
    private val deviceListener = object : UserDeviceStorage.Listener {
        override fun onUserDeviceChanged(devices: List<UserDevice>) {
            updateDevices(devices)
        }
    }

    /**
     * Changes for other accounts are ignored. For the own account the status and due time are read
     * again from profile, not from the callback's status argument.
     */
    private val statusListener = object : StatusStorage.Listener {
        override fun onStatusChanged(account: String, status: Status) {
            if (account == myAccount) {
                updateStatus(profile.status, profile.statusDue?.toDate())
            }
        }
    }

    /**
     * Both a successful update and an error refresh the attendant row, so after a failure the
     * summary is recomputed from whatever autoAttendant currently holds. Melody and file callbacks
     * do nothing here.
     */
    private val aaListener = object : AutoAttendant.Listener {
        override fun onUpdate(data: AAData) {
            updateAttendant()
        }

        override fun onUpdateMelodies(data: AAData) {
        }

        override fun onError(error: Throwable) {
            updateAttendant()
        }

        override fun onGotFile(melody: AAData.Melody, file: File?) {
        }
    }

    private val profileListener = object : Profile.Listener {
        override fun onBalanceChanged(balance: String) {
            updateBalance()
        }

        // The two chat access flags decide which rows exist (storage, chats, folders, appearance),
        // so a change to either needs a full rebuild through reloadUI followed by updateAll. Any
        // other permission change only re-evaluates the balance row.
        override fun onUserPermissionsChanged(previousPermissions: UserPermissions) {
            updateBalance()
            if (previousPermissions.chatAccess != profile.permissions.chatAccess || previousPermissions.vksChatAccess != profile.permissions.vksChatAccess) {
                reloadUI()
                updateAll()
            }
        }
    }

    private val settingsListener = object : AppSettings.Listener {
        override fun onChanged(new: AppSettings) {
            updateWorkTime()
        }
    }

    private val vcardListener = object : VcardStorage.Listener {
        override fun onVcardChanged(account: String, oldVcard: Vcard, newVcard: Vcard) {
            if (account == myAccount) {
                updateProfile()
            }
        }
    }

    /**
     * Mirrors the registrations in onResume, so no callback touches the rows while the fragment is
     * not resumed.
     */
    override fun onPause() {
        vcards.removeListener(vcardListener)
        userDevices.removeListener(deviceListener)
        statusStorage.removeListener(statusListener)
        autoAttendant.removeListener(aaListener)
        profile.removeListener(profileListener)
        ellevio.settings.notifier.removeListener(settingsListener)
        super.onPause()
    }

    /**
     * Listeners are added before updateAll, so a change that arrives during or after the refresh
     * still reaches the rows.
     */
    override fun onResume() {
        super.onResume()
        ellevio.settings.notifier.addListener(settingsListener)
        profile.addListener(profileListener)
        autoAttendant.addListener(aaListener)
        statusStorage.addListener(statusListener)
        userDevices.addListener(deviceListener)
        vcards.addListener(vcardListener)
        updateAll()
    }

    /**
     * Hides the avatar, turns the navigation icon into a back action and clears menu items
     * possibly left by another page.
     */
    override fun configureToolbar(host: NavigationHost) {
        super.configureToolbar(host)
        host.mainToolbar.avatarView()?.visibility = View.GONE
        (host.mainToolbar as Toolbar).apply {
            enableBackAction(true)
            setNavigationAsBack(host.activity)
            menu.clear()
        }
    }

    /**
     * The ordinal tag is what scrollToSelection matches among the frame's children. A click does
     * nothing if the page has no fragment or the activity is not a MasterDetailSettings.
     */
    private fun ReferenceValueOption.navigateTo(page: SettingsPageName): ReferenceValueOption {
        tag = page.ordinal
        onClicked {
            val fragment = fragmentFromPage(page) ?: return@onClicked
            (activity as? MasterDetailSettings)?.navigateTo(fragment)
        }
        return this
    }

    override fun inflateSettings(parent: ViewGroup) {
        parent.apply {
            // The hint appears only while the flag is set. Tapping it clears the flag, so it stays
            // gone on later inflations. It also opens the permissions activity and hides the row
            // at once, without waiting for a rebuild.
            if (config.ui.shouldShowExtraHint) {
                hintItem {
                    titleResource = R.string.extra_permission_hint
                    dividerVisible = true
                    onClicked {
                        config.ui.shouldShowExtraHint = false
                        ExtraPermissionsActivity.show(parent.context, false)
                        it.visibility = View.GONE
                    }
                }
            }

            // The avatar click handler is attached only if the vcard read at inflation has an
            // avatar. updateProfile later replaces the vcard but never adds or removes this
            // handler.
            val vcard = vcards.vcard(myAccount)
            profileItem = detailProfile(myAccount, mySipAccount, vcard).also {
                if (vcard.avatarUri.isNotEmpty())
                    it.onAvatarClicked { view ->
                        (activity ?: return@onAvatarClicked).let {
                            ImageViewer.show(it, view, vcard.displayName.toString(), vcard.avatarUri)
                        }
                    }
                it.onClicked {
                    val fragment = fragmentFromPage(SettingsPageName.PROFILE) ?: return@onClicked
                    (activity as? MasterDetailSettings)?.navigateTo(fragment)
                }
            }
            statusItem = detailItem(R.drawable.drawer_status_online, R.string.status_online)
                .navigateTo(SettingsPageName.STATUS)

            attendantItem = detailItem(R.drawable.icon_settings_attendant, title = R.string.autoattendant_title)
                .navigateTo(SettingsPageName.ATTENDANT)

            separatorView { type = SeparatorOption.Type.Middle }
            worktimeItem = detailItem(R.drawable.icon_settings_work_time, R.string.navigation_worktime)
                .navigateTo(SettingsPageName.WORKTIME)

            detailItem(R.drawable.icon_settings_telephony, R.string.navigation_telephony)
                .navigateTo(SettingsPageName.TELEPHONY)

            // The balance row is always created. updateBalance hides it when viewing isn't
            // permitted or the balance is empty. The click opens the dialog only with payment
            // permission, and showWhenResumed is given this fragment's lifecycle and manager.
            balanceItem = detailItem(R.drawable.icon_settings_balance, R.string.navigation_balance).onClicked {
                if (profile.permissions.balancePayment) {
                    val dialog = BalanceDialog()
                    dialog.showWhenResumed(
                        this@SettingsList.lifecycle,
                        this@SettingsList.parentFragmentManager,
                        dialog.javaClass.name
                    )
                }
            }

            separatorView { type = SeparatorOption.Type.Middle }
            // Evaluated once per inflation. When either flag changes, profileListener rebuilds the
            // list, so these conditional rows are added or dropped.
            val hasChatAccess = profile.permissions.chatAccess || profile.permissions.vksChatAccess
            if (hasChatAccess) {
                detailItem(R.drawable.icon_settings_storage, R.string.settings_storage)
                    .navigateTo(SettingsPageName.STORAGE)
            }
            detailItem(R.drawable.icon_settings_calls, R.string.settings_calls)
                .navigateTo(SettingsPageName.CALLS)
            if (hasChatAccess) {
                detailItem(R.drawable.icon_settings_chats, R.string.settings_chats)
                    .navigateTo(SettingsPageName.CHATS)
                detailItem(R.drawable.icon_settings_chat_folders, R.string.settings_chats_folders)
                    .navigateTo(SettingsPageName.CHAT_FOLDERS)
            }
            detailItem(R.drawable.icon_settings_notifications, R.string.settings_notifications).navigateTo(SettingsPageName.NOTIFICATIONS)
            // The server toggle is read only at inflation, so a later change shows up only after
            // the list is rebuilt.
            if (config.serverToggles.hasVideoOption) {
                detailItem(R.drawable.icon_settings_videocall, R.string.settings_videocalls)
                    .navigateTo(SettingsPageName.VIDEO)
            }
            detailItem(R.drawable.icon_settings_contacts, R.string.settings_contacts)
                .navigateTo(SettingsPageName.CONTACTS)
            if (hasChatAccess) {
                detailItem(R.drawable.icon_settings_appearance, R.string.settings_appearance).navigateTo(SettingsPageName.STYLE)
            }

            separatorView { type = SeparatorOption.Type.Middle }
            devicesItem = detailItem(R.drawable.icon_settings_devices, R.string.settings_devices, highlight = true)
                .navigateTo(SettingsPageName.DEVICES)
            separatorView { type = SeparatorOption.Type.Middle }
            detailItem(R.drawable.icon_settings_support, R.string.navigation_support)
                .navigateTo(SettingsPageName.SUPPORT)
            detailItem(R.drawable.icon_settings_permissions, R.string.navigation_permissions).onClicked {
                val activity = activity ?: return@onClicked
                ExtraPermissionsOnboardingActivity.show(activity)
            }

            detailItem(R.drawable.icon_settings_about, title = R.string.navigation_about).navigateTo(SettingsPageName.ABOUT)
            separatorView { type = SeparatorOption.Type.Last }
            // The item fields were just assigned, so summaries are filled in right away instead of
            // waiting for the next onResume.
            updateAll()

            // Posting delays the scroll until after the new rows are laid out, when their
            // positions are known. Clearing the name afterwards keeps later rebuilds from reloadUI
            // from scrolling again.
            post {
                lastSelectedOption?.let {
                    scrollToSelection(it)
                }
                lastSelectedOption = null
            }
        }
    }

    /**
     * Finds the row tagged by navigateTo. If the frame is measured and a scroll view exists,
     * scrolls so the row's top sits mid-viewport: a top of 900 with a 600 px viewport scrolls to
     * 600. Otherwise it asks for focus on the child. Rows without a tag, such as profile, balance
     * and permissions, are never matched.
     */
    private fun scrollToSelection(pageName: SettingsPageName) {
        val frame = frame ?: return
        val scroll = scrollView
        val child = frame.children.find {
            it.tag == pageName.ordinal
        } ?: return
        if (frame.measuredHeight > 0 && scroll != null) {
            scroll.smoothScrollTo(0, child.top - scroll.measuredHeight / 2)
        } else {
            frame.requestChildFocus(child, child)
        }
    }

    /**
     * These stay null until inflateSettings runs. Each update method returns early or uses a safe
     * call, so listener callbacks before inflation change nothing.
     */
    private var profileItem: ProfileReferenceOption? = null
    private var devicesItem: ReferenceValueOption? = null
    private var statusItem: ReferenceValueOption? = null
    private var worktimeItem: ReferenceValueOption? = null
    private var attendantItem: ReferenceValueOption? = null
    private var balanceItem: ReferenceValueOption? = null

    /**
     * Refreshes every live row from current state. It is called at the end of inflation, on each
     * resume and after a permission-driven rebuild.
     */
    private fun updateAll() {
        updateProfile()
        updateDevices(userDevices.devices())
        updateStatus(profile.status, profile.statusDue?.toDate())
        updateAttendant()
        updateBalance()
        updateWorkTime()
    }

    /**
     * Rebinds the avatar and title from the latest vcard on each call, so renames and avatar
     * changes appear without rebuilding the row.
     */
    private fun updateProfile() {
        val profileItem = profileItem ?: return
        val vcard = vcards.vcard(myAccount)
        profileItem.account = myAccount
        profileItem.vcard = vcard
        profileItem.bindAvatar()
        profileItem.title = vcard.displayName.toString()
        profileItem.summary = displaySipAccount
    }

    /**
     * The summary is the device count as text, so three devices give "3". A null list leaves no
     * count.
     */
    private fun updateDevices(devices: List<UserDevice>?) {
        devicesItem?.summary = devices?.takeIfNotEmpty()?.size?.toString()
    }

    /**
     * The welcome state takes precedence: while showWelcome is true the row shows the new label,
     * whatever the enabled flag says.
     */
    private fun updateAttendant() {
        attendantItem?.summaryResource = when {
            autoAttendant.showWelcome() -> R.string.autoattendant_new
            autoAttendant.get().enabled -> R.string.worktime_on
            else -> R.string.worktime_off
        }
    }

    /**
     * When offline, the title is the session's connecting text and the icon is the waiting one,
     * whatever the status. When online and occupied with a due time, the title becomes the DND
     * phrase with a day label. Otherwise it shows the plain status name.
     */
    private fun updateStatus(status: Status, due: Date?) {
        val statusItem = statusItem ?: return
        if (session.isOnline) {
            if (due != null && status.type == StatusType.OCCUPIED) {
                var timeString: String? = Clock.formatTime(due.time)
                // The difference between the due time and the next local midnight picks the
                // wording. Negative means due today. From 0 up to one day means tomorrow: with
                // midnight at 00:00, a due time of 09:30 gives 34,200,000 and "tomorrow". Anything
                // later puts the full date into the today format instead of the time.
                val midnight = due.toLocalMillis - Clock.localDate().nextMidnightMillis
                var formatId = R.string.format_today
                when {
                    midnight < 0 -> Unit
                    // within one day (in milliseconds) after the next midnight
                    midnight < 86_400_000L -> formatId = R.string.format_tomorrow
                    else -> timeString = Clock.formatFullDate(statusItem.context, due.time)
                }
                // Ordinary spaces inside the time phrase become no-break spaces, so the phrase is
                // never split across lines.
                val statusString = getString(
                    R.string.status_dnd_format,
                    getString(formatId, timeString).replace(" ", "\u00A0")
                )
                statusItem.setTitle(statusString)
            } else {
                statusItem.titleResource = status.type.toProfileStringId()
            }
            statusItem.iconResource = status.type.toProfileIconId()
        } else {
            statusItem.setTitle(session.getConnectingStateText())
            statusItem.iconResource = R.drawable.drawer_icon_status_wait
        }
    }

    /**
     * Reads the global app settings on each call, so any settings notification refreshes the
     * on/off summary.
     */
    private fun updateWorkTime() {
        worktimeItem ?: return
        worktimeItem?.summaryResource = if (ellevio.settings.appSettings.worktime.enabled) R.string.worktime_on else R.string.worktime_off
    }

    /**
     * The summary and the visibility both come from profile.balance. The row is shown only with
     * view permission and a non-empty balance.
     */
    private fun updateBalance() {
        balanceItem?.summary = profile.balance.takeIfNotEmpty()
        balanceItem?.visibility = if (profile.permissions.balanceView && profile.balance.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Asks the user to confirm before leaving the app to pay. As a nested DialogFragment it must
     * stay a public class with a no-argument constructor so the fragment manager can recreate it.
     */
    class BalanceDialog : DialogFragment() {

        companion object {
            const val URI_BALANCE = "moffice://payment"
            const val URI_APP = "https://redirect.appmetrica.yandex.com/serve/TRACKING_LINK_ID"
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val context = requireContext()
            return AlertDialog.Builder(context)
                .setTitle(R.string.balance_open_title)
                .setMessage(R.string.balance_open_text)
                .setNegativeButton(R.string.btn_cancel) { dialog, _ -> dialog.dismiss() }
                .setPositiveButton(R.string.action_open) { dialog, _ ->
                    dialog.dismiss()
                    // The target depends on whether a specific package is installed. If it is, the
                    // payment URI is opened. If not, the fallback web address is opened.
                    context.openUrlWithBrowser(
                        if (context.isPackageInstalled("com.pelmebex.mlk")) URI_BALANCE else URI_APP
                    )
                }
                .createThemedYesNo()
        }
    }
}
