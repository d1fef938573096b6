/*
 * Shows the signed-in user's own profile as card sheets built from the stored vcard of the current
 * account, and handles changing the avatar and logging out. The avatar flow is: avatar tap, then
 * the picker or a pick/remove dialog, then the storage permission, the capture result and the
 * 640x640 crop, and finally userProfile. A local overlay (avatarUri, avatarDeleted) is applied on
 * every rebuild, so a new or removed avatar shows at once and survives recreation. The vcard
 * listener is active only between onResume and onPause. Logout goes through a confirm dialog and a
 * modal progress dialog that blocks back.
 */
package com.pelmebex.talker.settings.details

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentContactProfileBinding
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.main.master.calls.RecentCallMenu
import com.pelmebex.talker.pick.AvatarPicker

import ellevio.api.myAccount
import ellevio.messenger.Profile
import ellevio.messenger.Session
import ellevio.messenger.Statistics
import ellevio.messenger.UserProfile
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.singletons.Log
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetItem
import ellevio.ui.adapters.setCardSheetAdapter
import ellevio.ui.dialogs.IndeterminateProgressDialog
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.FragmentWithResult
import ellevio.utils.OnBackPressedListener
import ellevio.utils.SpacingItemDecoration
import ellevio.utils.TAG
import ellevio.utils.createThemedYesNo
import ellevio.utils.isInternetAvailable
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import ellevio.utils.showWhenResumed

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ProfileFragment : SettingsPage(), OnBackPressedListener, RecentCallMenu.Listener, NameCardSheetItem.Listener {
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var _fragmentView: FragmentContactProfileBinding? = null

    override val titleResId: Int = R.string.profile

    /**
     * Throws a NullPointerException if used while the binding is cleared.
     */
    private val fragmentView: FragmentContactProfileBinding
        get() = _fragmentView!!

    private val userProfile: UserProfile = Injekt.get()
    private val session: Session = Injekt.get()
    private val profile: Profile = Injekt.get()
    private val vcardStorage: VcardStorage = Injekt.get()
    private var progressDialog: IndeterminateProgressDialog? = null

    /**
     * Read once in onCreateView from myAccount; vcard lookups, avatar checks and listener
     * filtering all use this value.
     */
    private var currentAccount: String = ""
    private var expanded: Boolean = false
    /**
     * Set after a successful crop and cleared by removeAvatar; the two overlay fields exclude each
     * other, because setting one always resets the other.
     */
    private var avatarUri: Uri? = null
    private var avatarDeleted: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _fragmentView = FragmentContactProfileBinding.inflate(inflater, container, false)
        rootView = fragmentView.root

        val frame = fragmentView.frame
        inflateSettings(frame)
        _fragmentView?.list?.adjustSystemInsets(bottom = true)

        currentAccount = myAccount

        // Restores the avatar overlay, so a recreated fragment keeps showing the picked or removed
        // avatar.
        if (savedInstanceState != null) {
            expanded = savedInstanceState.getBoolean(IS_EXPANDED)
            avatarDeleted = savedInstanceState.getBoolean(AVATAR_DELETED)
            // API 33 added the typed getParcelable; older releases need the deprecated untyped
            // call.
            avatarUri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION") savedInstanceState.getParcelable(AVATAR_URI)
            } else {
                savedInstanceState.getParcelable(AVATAR_URI, Uri::class.java)
            }
        }

        updateProfile()

        return _fragmentView?.root
    }

    override fun onDestroyView() {
        _fragmentView = null
        super.onDestroyView()
    }

    /**
     * parent is not used; the adapter is attached later by updateProfile(vcard).
     */
    override fun inflateSettings(parent: ViewGroup) {
        fragmentView.list.run {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(SpacingItemDecoration(fragmentView.list.context))
        }

    }

    override fun onPause() {
        // The progress dialog's dismiss listener clears progressDialog, so back presses stop being
        // consumed after a pause. Updates are not received while paused; onResume adds the
        // listener back and rebuilds the sheets.
        progressDialog?.dismiss()
        vcardStorage.removeListener(vcardStorageListener)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        vcardStorage.addListener(vcardStorageListener)
        updateProfile()
    }

    /**
     * Consumes back only while the logout progress dialog is showing.
     */
    override fun onBackPressed(toolbarAction: Boolean): Boolean {
        return progressDialog != null
    }

    override fun configureToolbar(host: NavigationHost) {
        super.configureToolbar(host)
        host.detailsToolbar.apply {
            // Clearing first keeps a second configureToolbar call from adding a duplicate logout
            // item.
            menu.clear()
            menu.add(Menu.NONE, R.id.action_logout, 100, R.string.settings_account_logout).apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                setOnMenuItemClickListener { item ->
                    // Ignore repeated clicks on the same item within the click timeout
                    val id = System.identityHashCode(item)
                    // The last view and last click time are stored outside the fragment, so a tap
                    // on the same item within ONCE_CLICK_TIMEOUT ms returns false and opens no
                    // dialog.
                    if (setOnClickOnceListener_lastView == id &&
                        SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) {
                        return@setOnMenuItemClickListener false
                    }
                    setOnClickOnceListener_lastView = id
                    setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                    // Shown as a child fragment so the dialog can reach this fragment through
                    // parentFragment.
                    DeauthorizeDialog().showWhenResumed(lifecycle, childFragmentManager, DeauthorizeDialog::class.java.name)
                    true
                }
            }
        }
    }

    /**
     * currentAccount is not saved; it is read again from myAccount in onCreateView.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putBoolean(AVATAR_DELETED, avatarDeleted)
        savedInstanceState.putParcelable(AVATAR_URI, avatarUri)
        savedInstanceState.putBoolean(IS_EXPANDED, expanded)

        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that arrive with no attached context are dropped.
        val context = this.context ?: return
        when (requestCode) {
            REQUEST_IMAGE_CAPTURE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The capture result may carry no data; the picker's temp URI is used instead,
                    // and if both are null the result is ignored.
                    val uri = data?.data
                        ?: AvatarPicker.tempImageUri
                        ?: return
                    AvatarPicker.cropImage(this, resultCode, uri, 640, 640, REQUEST_IMAGE_CROP,
                        R.string.profile_photo_crop_hint)
                }
            }
            REQUEST_IMAGE_CROP -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The cropped image is read from the temp URI, not from the intent. It is
                    // accepted only if a bitmap can be loaded from it at up to 640x640.
                    val avatarUri = AvatarPicker.tempImageUri
                    if (avatarUri != null) {
                        val bitmap = AvatarPicker.loadImageProgressive(context, avatarUri, 640, 640)
                        if (bitmap != null) {
                            Log.p(TAG, "#changeavatar got image: $avatarUri")
                            this.avatarUri = avatarUri
                            avatarDeleted = false
                            // The overlay must be set before saveAvatar, which reads it;
                            // updateProfile runs first so the new avatar shows before the save
                            // call.
                            updateProfile()
                            saveAvatar()
                        } else {
                            Log.e(TAG, "#changeavatar no cropped image: $avatarUri")
                        }
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult2(requestCode: Int, granted: Map<String, Boolean>) {
        when (requestCode) {
            PICK_AVATAR_PERMISSION_REQUEST -> {
                // A denied or missing grant leaves the picker closed.
                val ok = granted[Manifest.permission.WRITE_EXTERNAL_STORAGE]
                if (ok == true) {
                    pickImage()
                }
            }
        }
    }

    override fun onSendSms(number: String) {
        // unused
    }

    override fun onAvatarClick() {
        // Checks the stored vcard, not the local avatarUri. With no avatar it opens the picker
        // directly; otherwise it offers pick or remove.
        val vcard = vcardStorage.vcard(currentAccount)
        if (avatarDeleted || vcard.avatarUri.isEmpty()) {
            pickImage()
        } else {
            ChooseActionDialog().showWhenResumed(lifecycle, childFragmentManager, ChooseActionDialog::class.java.name)
        }
    }

    private val vcardStorageListener = object : VcardStorage.Listener {
        override fun onVcardChanged(account: String, oldVcard: Vcard, newVcard: Vcard) {
            // Changes for other accounts are ignored.
            if (account == currentAccount) {
                // newVcard is shown with the same local avatar overlay that updateProfile()
                // applies.
                var vcard = newVcard
                if (avatarDeleted) {
                    vcard = vcard.copy(avatarUri = "")
                } else avatarUri?.let {
                    vcard = vcard.copy(avatarUri = it.toString())
                }
                updateProfile(vcard)
            }
        }
    }

    /**
     * The overlay takes priority: avatarDeleted forces an empty avatarUri, otherwise a local URI
     * replaces the stored one, and otherwise the stored vcard is shown unchanged.
     */
    private fun updateProfile() {
        var vcard = vcardStorage.vcard(currentAccount)
        if (avatarDeleted) {
            vcard = vcard.copy(avatarUri = "")
        } else avatarUri?.let {
            vcard = vcard.copy(avatarUri = it.toString())
        }
        updateProfile(vcard)
    }

    private val sheetAdapterListener = object : CardSheetAdapter.Listener {
        override fun onCardSheetItemClick(sheet: CardSheet, item: CardSheetItem, action: Int, view: View?) {
            when(item) {
                is PhoneNumberCardSheetItem -> {
                    // An action of -1 on a phone number item is ignored.
                    if (action != -1) {
                        item.onItemAction(this@ProfileFragment, action)
                    }
                }
                is ButtonsCardSheetItem -> { item.onItemAction(this@ProfileFragment, action, { null }) }
                is SipCardSheetItem -> { }
                is ActionCardSheetItem -> { item.onItemAction(this@ProfileFragment, action) }
            }
        }
    }

    /**
     * A single adapter is reused; each rebuild fills it again rather than creating a new one.
     */
    private val sheetAdapter = CardSheetAdapter(sheetAdapterListener)

    private fun updateProfile(vcard: Vcard) {
        // Fills the adapter's sheets from the vcard and then attaches the adapter to the list
        // again.
        vcard.updateMyProfileSheets(sheetAdapter)
        fragmentView.list.setCardSheetAdapter(sheetAdapter)
    }

    private fun deauthorize() {
        val context = context ?: return
        // Without internet only an alert is shown, and no progress dialog or logout call is made.
        if (!context.isInternetAvailable()) {
            ServiceAlertDialog.show(context, R.string.error_no_internet_connection)
            return
        }
        // It cannot be cancelled by touch or back, and onBackPressed also consumes back while
        // progressDialog is set; the dismiss listener is the only place that clears it.
        val progress = IndeterminateProgressDialog(context)
        progress.setCanceledOnTouchOutside(false)
        progress.setCancelable(false)
        progress.setMessage(resources.getString(R.string.please_wait))
        progress.setOnDismissListener { progressDialog = null }
        progress.show()
        progressDialog = progress

        // The outcome of deauthorize is not handled in this class.
        session.deauthorize(profile.deviceId)
    }

    private fun pickImage() {
        // Continues only when requirePermission2 returns true; a later grant that arrives in
        // onRequestPermissionsResult2 with the same request code calls this method again.
        if (requirePermission2(Manifest.permission.WRITE_EXTERNAL_STORAGE, PICK_AVATAR_PERMISSION_REQUEST)) {
            fragmentView.list.post {
                AvatarPicker.pickImage(this, REQUEST_IMAGE_CAPTURE, R.string.profile_photo_pick_hint)
            }
        }
    }

    private fun removeAvatar() {
        Log.d(TAG, "#removeAvatar")
        // Clears avatarUri too, so the overlay hides the avatar and saveAvatar sends a removal.
        avatarDeleted = true
        avatarUri = null
        updateProfile()
        saveAvatar()
    }

    private fun saveAvatar() {
        // Deletion wins; with no deletion and no local URI nothing is sent.
        if (avatarDeleted) {
            userProfile.removeAvatar()
        } else avatarUri?.let { uri ->
            userProfile.changeAvatar(uri)
        }
    }

// ===============================================================================================
// dialogs
// ===============================================================================================

    class ChooseActionDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = this
            return AlertDialog.Builder(requireContext())
                .setTitle(R.string.profile_photo_pick_hint)
                .setItems(arrayOf(resources.getString(R.string.profile_photo_action_pick),
                    resources.getString(R.string.profile_photo_action_remove))) {
                        di, which ->
                    when (which) {
                        // Item 0 picks a new image and item 1 removes the avatar; if the parent is
                        // not a ProfileFragment, nothing happens.
                        0 -> (dialog.parentFragment as? ProfileFragment)?.pickImage()
                        1 -> (dialog.parentFragment as? ProfileFragment)?.removeAvatar()
                    }
                    di.dismiss()
                }
                .setOnDismissListener {}
                .create()
        }
    }

    class DeauthorizeDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Runs each time the dialog is created, including after recreation.
            Injekt.get<Statistics>().pushEvents()
            val dialog = this
            return AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_account_logout)
                .setMessage(R.string.settings_account_logout_hint)
                .setNegativeButton(R.string.btn_cancel) { di, _ ->
                    di.dismiss()
                }
                .setPositiveButton(R.string.action_logout) { _, _ ->
                    (dialog.parentFragment as? ProfileFragment)?.deauthorize()
                }
                .setOnDismissListener {}
                .createThemedYesNo()
        }
    }

    companion object {
        /**
         * Bundle keys for onSaveInstanceState and its restore in onCreateView.
         */
        private const val IS_EXPANDED = "isExpanded"
        private const val AVATAR_URI = "avatarUri"
        private const val AVATAR_DELETED = "avatarDeleted"

        /**
         * Request codes that route results in onActivityResult2 and onRequestPermissionsResult2.
         */
        private const val REQUEST_IMAGE_CAPTURE = 1
        private const val REQUEST_IMAGE_CROP = 2
        private const val PICK_AVATAR_PERMISSION_REQUEST = 3
    }
}
