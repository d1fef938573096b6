/*
 * Creates or edits a personal contact. It takes an account key and optional serialized seed data
 * from the launching intent or from saved state, loads the contact from PersonalContactsStorage,
 * and shows it through a PersonalContactsEditAdapter. The adapter reports back through the
 * listener callbacks (save state, date picking, phone limit, focus). On OK, patchContact folds the
 * adapter's rows back into the contact, which goes to UserProfile together with avatarUri. In
 * avatarUri, null means no avatar change, Uri.EMPTY means removal, and any other Uri is a cropped
 * image from AvatarPicker. Saved state carries the patched contact, the account, the save flag,
 * avatarUri and a pending delete dialog, so recreation restores all of them.
 */
package com.pelmebex.talker.main.details.contact.editors

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pelmebex.talker.R
import com.pelmebex.talker.pick.AvatarPicker
import java.util.Calendar
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ellevio.config.BuildType
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.BaseContact
import ellevio.messenger.Company
import ellevio.messenger.EmailKind
import ellevio.messenger.FullName
import ellevio.messenger.MessageContact
import ellevio.messenger.PersonalContact
import ellevio.messenger.PersonalContactsStorage
import ellevio.messenger.PhoneKind
import ellevio.messenger.UserProfile
import ellevio.messenger.ValueWithKind
import ellevio.messenger.WebChatContact
import ellevio.messenger.isBlank
import ellevio.serialization.json
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.ui.RecyclerViewActivity
import ellevio.ui.avatar.MaterialAvatarView
import ellevio.ui.dialogs.createDatePickerDialog
import ellevio.ui.dialogs.getLogged
import ellevio.ui.helpers.CollapsingAppBarAvatarListener
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.enable
import ellevio.utils.TAG
import ellevio.utils.breakInDebug
import ellevio.utils.configureBackNavigation
import ellevio.utils.createThemedYesNo
import ellevio.utils.currentStackTrace
import ellevio.utils.focusWithKeyboard
import ellevio.utils.hideKeyboard
import ellevio.utils.isPhoneNumber
import ellevio.utils.requirePermission
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class PersonalContactEditActivity : RecyclerViewActivity(R.layout.activity_personal_contact_edit), PersonalContactsEditAdapter.Listener, PersonalContactsStorage.Listener {

    companion object {
        /**
         * Request codes that route results in onActivityResult2 and onRequestPermissionsResult:
         * capture leads to crop, and a permission grant retries pickImage.
         */
        private const val REQUEST_IMAGE_CAPTURE = 1
        private const val REQUEST_IMAGE_CROP = 2
        private const val PICK_AVATAR_PERMISSION_REQUEST = 3

        /**
         * These keys are shared by intent extras and saved state; dataFromBundle reads
         * INSERT_DATA_TYPE and INSERT_DATA from either bundle.
         */
        private const val CURRENT_ACCOUNT = "currentAccount"
        private const val CURRENT_CONTACT = "currentContact"
        private const val INSERT_DATA_TYPE = "newDataType"
        private const val INSERT_DATA = "newData" // must be serialized and marked @Serializable

        private const val AVATAR_URI = "avatarUri"
        private const val DEL_CONTACT_DIALOG = "delContactDialog"
        private const val SAVE_ENABLED = "saveEnabled"
        /**
         * No extras are set, so currentAccount stays empty: the OK-only menu is inflated and
         * bindAvatar never binds a stored avatar.
         */
        fun newIntent(context: Context) = Intent(context, PersonalContactEditActivity::class.java)

        /**
         * A non-null number that passes isPhoneNumber goes into the first array argument, and any
         * other non-null number into the second. A null type becomes "". For example, a value that
         * fails isPhoneNumber becomes ValueWithKind(value, "") in the second array.
         */
        fun newIntent(context: Context, number: String?, type: String?) =
            newOrEditIntent(
                context,
                null,
                MessageContact(
                    FullName(""),
                    "",
                    null,
                    Company(""),
                    if (number != null && number.isPhoneNumber()) arrayOf(ValueWithKind(number, type ?: "")) else null,
                    if (number != null && !number.isPhoneNumber()) arrayOf(ValueWithKind(number, type ?: "")) else null,
                    null,
                    "",
                    ""
                )
            )

        /**
         * There is no INSERT_DATA_TYPE here, so insertData stays null and the load callback in
         * onCreate never calls setSaveEnabled.
         */
        fun editIntent(context: Context, account: String) =
            Intent(context, PersonalContactEditActivity::class.java).putExtra(CURRENT_ACCOUNT, account)

        fun editIntent(context: Context, account: String, addNumber: String?, type: String?, addCompanyName: String?) =
            newOrEditIntent(
                context, account,
                MessageContact(
                    FullName(""),
                    "",
                    null,
                    Company(addCompanyName ?: ""),
                    if (addNumber != null && addNumber.isPhoneNumber()) arrayOf(ValueWithKind(addNumber, type ?: "")) else null,
                    if (addNumber != null && !addNumber.isPhoneNumber()) arrayOf(ValueWithKind(addNumber, type ?: "")) else null,
                    null,
                    "",
                    ""
                )
            )

        /**
         * A null account is stored as "", which the rest of the activity treats as a new contact.
         * The type tag must match one of the two strings checked in dataFromBundle, or the seed is
         * dropped.
         */
        fun newOrEditIntent(context: Context, account: String?, newData: MessageContact) =
            Intent(context, PersonalContactEditActivity::class.java)
                .putExtra(CURRENT_ACCOUNT, account ?: "")
                .putExtra(INSERT_DATA_TYPE, "MessageContact")
                .putExtra(INSERT_DATA, json.encodeToString(newData))

        fun newOrEditIntent(context: Context, account: String?, newData: WebChatContact) =
            Intent(context, PersonalContactEditActivity::class.java)
                .putExtra(CURRENT_ACCOUNT, account ?: "")
                .putExtra(INSERT_DATA_TYPE, "WebChatContact")
                .putExtra(INSERT_DATA, json.encodeToString(newData))
    }

    /**
     * Views are looked up with findViewById on every access, not cached.
     */
    private val avatar: MaterialAvatarView get() = findViewById(R.id.avatar)
    private val toolbar: Toolbar get() = findViewById(R.id.toolbar)
    private val appBarLayout: AppBarLayout get() = findViewById(R.id.app_bar)

    private val avatars: Avatars = Injekt.get()
    private val personal: PersonalContactsStorage = Injekt.get()
    private val userProfile: UserProfile = Injekt.get()

    /**
     * Holds the OK item's state even before the menu exists; onCreateOptionsMenu applies it.
     */
    private var saveEnabled = false
    private var menu: Menu? = null
    private var currentAccount = ""
    private var insertData: BaseContact? = null

    /**
     * Non-empty only while the delete dialog is open. It is saved so the dialog reopens after
     * recreation, and the dismiss listener clears it.
     */
    private var deleteDialogAccount = ""
    private var deleteDialog: AlertDialog? = null

    private var currentContact: PersonalContact? = null

    /**
     * Decodes the seed contact by its type tag. An unknown tag, an empty string or a decode
     * failure sets insertData to null. If the INSERT_DATA key is absent, the let block is skipped
     * and insertData keeps its old value.
     */
    private fun dataFromBundle(savedInstanceState: Bundle?) {
        val dataType = savedInstanceState?.getString(INSERT_DATA_TYPE) ?: ""
        savedInstanceState?.getString(INSERT_DATA)?.let {
            var data: BaseContact? = null
            if (dataType == "MessageContact") {
                if (it.isNotEmpty()) {
                    try {
                        data = json.decodeFromString<MessageContact?>(it)
                    } catch (e: Exception) {
                        Log.w(MessageContact::class.java.name, e)
                        if (BuildType.devFeatures.logs.showValidationExceptions) {
                        }
                    }
                }
            } else if (dataType == "WebChatContact") {
                if (it.isNotEmpty()) {
                    try {
                        data = json.decodeFromString<WebChatContact?>(it)
                    } catch (e: Exception) {
                        Log.w(WebChatContact::class.java.name, e)
                        if (BuildType.devFeatures.logs.showValidationExceptions) {
                        }
                    }
                }
            }
            // Assigned even when data is null, which clears any earlier seed.
            insertData = data
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adjustActivityInsets(StatusStyle.dark, topBound = appBarLayout, bottomBound = rv)

        toolbar.configureBackNavigation(this)
        supportActionBar?.title = null
        appbarOffsetListener.avatar = avatar
        appBarLayout.addOnOffsetChangedListener(appbarOffsetListener)
        // Registered here and removed in onDestroy; storage changes arrive in
        // onPersonalContactsChanged.
        personal.addListener(this)

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener {
            toolbar.hideKeyboard()
            // If the avatar was just removed (Uri.EMPTY), this goes straight to picking. Otherwise
            // the pick/remove dialog is offered only when a new image is pending or the stored
            // avatar is non-empty.
            if (avatarUri != Uri.EMPTY) {
                if (avatarUri != null || currentContact?.avatar?.isEmpty() == false) {
                    ChooseAvatarDialog().show(supportFragmentManager, "chooseAvatarDialog")
                } else {
                    pickImage()
                }
            } else {
                pickImage()
            }
        }
        rv.isNestedScrollingEnabled = false
        // A null item animator means rows are rebound without change animations.
        rv.itemAnimator = null

        if (savedInstanceState == null) {
            currentAccount = intent.extras?.getString(CURRENT_ACCOUNT) ?: ""
            dataFromBundle(intent.extras)
            saveEnabled = false
            // A null result falls back to an empty contact with a blank name. Save is enabled only
            // for seeded launches, as traced here: with a blank stored name and a blank seed name,
            // the first test fails, the else branch sees a blank current name, and save stays
            // false.
            personal.getContact(currentAccount) { contact ->
                currentContact = contact ?: PersonalContact.EMPTY.copy(
                    newName = FullName("")
                )
                insertData?.let {
                    if ((currentContact?.name?.isBlank() != false) && !it.name.isBlank()) {
                        setSaveEnabled(saveEnabled || !it.name.isBlank())
                    } else {
                        setSaveEnabled(saveEnabled || !currentContact!!.name.isBlank())
                    }
                }
                // Runs inside the callback, so the adapter is built only after the contact is
                // known.
                updateContactInfo()
            }
        } else {
            saveEnabled = savedInstanceState.getBoolean(SAVE_ENABLED)
            currentAccount = savedInstanceState.getString(CURRENT_ACCOUNT) ?: ""
            dataFromBundle(savedInstanceState)
            // The typed getParcelable overload exists from API 33; older releases use the
            // deprecated untyped one.
            avatarUri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION")
                savedInstanceState.getParcelable(AVATAR_URI)
            } else {
                savedInstanceState.getParcelable(AVATAR_URI, Uri::class.java)
            }
            // Restores a picked image, or for Uri.EMPTY only unbinds the stored avatar.
            val uri = avatarUri
            if (uri != null) {
                bindAvatarFromUri(uri)
            }
            // An empty or undecodable saved contact falls back to PersonalContact.EMPTY rather
            // than null.
            currentContact = savedInstanceState.getString(CURRENT_CONTACT)?.takeIf { it.isNotEmpty() }?.let {
                try {
                    json.decodeFromString<PersonalContact?>(it)
                } catch (e: Exception) {
                    Log.w(PersonalContact::class.java.name, e)
                    if (BuildType.devFeatures.logs.showValidationExceptions) {
                    }
                    null
                }
            } ?: PersonalContact.EMPTY

            // This only logs and calls breakInDebug; restoration continues with the mismatched
            // values.
            if (currentAccount != currentContact?.account) {
                val message = "currentAccount != currentContact.account"
                Log.wtf("assert", message + "\n" + currentStackTrace)
                breakInDebug()
            }

            updateContactInfo()

            deleteDialogAccount = savedInstanceState.getString(DEL_CONTACT_DIALOG) ?: ""
            // The dialog is reopened only for the same, non-empty account. Posting to rv defers it
            // until after onCreate finishes.
            if (deleteDialogAccount == currentAccount && currentAccount.isNotEmpty()) {
                rv.post { showDeleteDialog() }
            }
        }

    }

    /**
     * Rows are patched into currentContact before encoding, so unsaved edits survive recreation.
     * The account is written only together with the contact. DEL_CONTACT_DIALOG is written before
     * the dialog is dismissed, because its dismiss listener clears deleteDialogAccount.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putString(DEL_CONTACT_DIALOG, deleteDialogAccount)
        savedInstanceState.putBoolean(SAVE_ENABLED, saveEnabled)
        val contact = this.currentContact
        if (contact != null && rv.adapter is PersonalContactsEditAdapter) {
            currentContact = patchContact(contact, (rv.adapter as PersonalContactsEditAdapter).contactFields)
            savedInstanceState.putString(CURRENT_CONTACT, json.encodeToString(currentContact!!))
            savedInstanceState.putString(CURRENT_ACCOUNT, currentAccount)
        }
        savedInstanceState.putParcelable(AVATAR_URI, avatarUri)
        deleteDialog?.dismiss()
        deleteDialog = null
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun finish() {
        toolbar.hideKeyboard()
        super.finish()
    }

    /**
     * The positive button posts the removal to the content view and then finishes, so the removal
     * runs on a later main-thread pass. It uses deleteDialogAccount, which was set here to
     * currentAccount.
     */
    private fun showDeleteDialog() {
        deleteDialogAccount = currentAccount
        deleteDialog = AlertDialog.Builder(this@PersonalContactEditActivity)
            .setTitle(R.string.personal_delete)
            .setMessage(R.string.personal_delete_warning)
            .setNegativeButton(R.string.btn_cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(R.string.btn_delete) { deleteDialog, _ ->
                try {
                    findViewById<View>(android.R.id.content).post {
                        userProfile.removePersonalContact(deleteDialogAccount)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Contact deletion exception", e)
                }
                deleteDialog.dismiss()
                finish()
            }
            .setOnDismissListener {
                deleteDialogAccount = ""
            }
            .createThemedYesNo()
        deleteDialog?.show()
    }

    /**
     * Each row's itemKind selects the target. Single-value kinds overwrite, so the last such row
     * wins; list kinds append in row order. A missing first-name row keeps the old first name,
     * while a missing last-name or birthday row yields null, and company parts default to "".
     */
    private fun patchContact(
        contact: PersonalContact,
        fields: List<PersonalContactField>
    ): PersonalContact {
        var contact2 = contact
        val phones = mutableListOf<ValueWithKind>()
        val emails = mutableListOf<ValueWithKind>()
        val sites = mutableListOf<ValueWithKind>()
        var firstName: String? = null
        var lastName: String? = null
        var company: String? = null
        var companyArea: String? = null
        var companyCity: String? = null
        var nameDecl: String? = null
        var address: String? = null
        var birthday: Long? = null

        for (field in fields) {
            when (field.itemKind) {
                1 -> firstName = field.itemValue?.trim()
                2 -> lastName = field.itemValue?.trim()
                // The birthday row keeps epoch millis as a string in itemType, as written by
                // onDatePicked.
                4 -> birthday = field.itemType.toBirthday()
                5 -> company = field.itemValue?.trim()
                6 -> companyCity = field.itemValue?.trim()
                7 -> companyArea = field.itemValue?.trim()
                // The phone kind comes from the row's itemType, and blank rows are still added.
                // Rows with a null itemValue are skipped.
                8, 9 -> field.itemValue?.let {
                    phones.add(
                        ValueWithKind(
                            it.trim(),
                            PhoneKind.byOrdinal(field.itemType).value
                        )
                    )
                }
                10, 11 -> field.itemValue?.let {
                    // Sites are stored without a kind.
                    sites.add(ValueWithKind(it.trim(), ""))
                }
                12, 13 -> field.itemValue?.let {
                    emails.add(
                        ValueWithKind(
                            it.trim(),
                            EmailKind.byOrdinal(field.itemType).value
                        )
                    )
                }
                14 -> nameDecl = field.itemValue?.trim()
                15 -> address = field.itemValue?.trim()
                else -> {
                    // Unknown kinds are logged and otherwise ignored.
                    Log.p(TAG, "unknown contact field $field")
                }
            }
        }

        // Lists are trimmed from the end: for example, 12 phone rows keep the first 10, and 7
        // emails keep the first 5.
        while (phones.size > 10) {
            phones.removeAt(phones.size - 1)
        }
        while (emails.size > 5) {
            emails.removeAt(emails.size - 1)
        }
        while (sites.size > 5) {
            sites.removeAt(sites.size - 1)
        }

        // The avatar is carried over unchanged; avatar changes travel separately as avatarUri to
        // savePersonalContact.
        val newName = FullName(firstName ?: contact2.name.firstName, lastName)
        val oldAvatar = contact2.avatar
        contact2 = contact2.copy(
            newName = newName,
            newAvatar = oldAvatar,
            newCompany = Company(company ?: "", companyArea ?: "", companyCity ?: ""),
            newBirthday = birthday,
            newPhones = if (phones.size > 0) phones.toTypedArray() else null,
            newEmails = if (emails.size > 0) emails.toTypedArray() else null,
            newSips = if (sites.size > 0) sites.toTypedArray() else null,
            newUrl = nameDecl ?: "",
            newNote = address ?: ""
        )

        return contact2
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_ok -> {
                // While the contact is still loading, the tap is consumed and the activity stays
                // open. Without a PersonalContactsEditAdapter nothing is saved, but the activity
                // still finishes.
                val contact = this.currentContact ?: return true
                if (rv.adapter is PersonalContactsEditAdapter) {
                    currentContact = patchContact(contact, (rv.adapter as PersonalContactsEditAdapter).contactFields)
                    userProfile.savePersonalContact(currentContact!!, avatarUri)
                }
                toolbar.hideKeyboard()
                finish()
                return true
            }
            R.id.action_del -> {
                showDeleteDialog()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // An existing account gets the edit/delete menu and a new contact gets the OK-only menu.
        // setSaveEnabled reapplies the stored flag now that the menu exists.
        menuInflater.inflate(if (currentAccount.isNotEmpty()) R.menu.menu_edit_delete else R.menu.menu_ok, menu)
        this.menu = menu
        menu.findItem(R.id.action_del)?.setTitle(R.string.personal_delete)
        setSaveEnabled(saveEnabled)
        return true
    }

    /**
     * May run before the menu is created; then only the flag is stored.
     */
    override fun setSaveEnabled(enable: Boolean) {
        saveEnabled = enable
        val menu = menu
        if (menu != null) {
            menu.findItem(R.id.action_ok)?.let {
                it.enable(enable)
            }
        }
    }

    override fun setAppBarCollapsed() {
        appBarLayout.setExpanded(false)
    }

    override fun onPhonesCountExceeded() {
        PhonesCountExceededFragment().show(supportFragmentManager, "PhonesCountExceededFragment")
    }

    override fun resetFocus() {
        currentFocus?.clearFocus()
    }

    /**
     * Replaces the whole adapter from currentContact and insertData, so row edits not yet patched
     * into currentContact are discarded. A pending avatarUri takes precedence over the stored
     * avatar.
     */
    private fun updateContactInfo() {
        if (currentContact == null) {
            val message = "Invalid currentContact value"
            Log.wtf("assert", message + "\n" + currentStackTrace)
            breakInDebug()
        }
        val contact = currentContact ?: return
        val adapter = PersonalContactsEditAdapter(contact, this, insertData)
        rv.swapAdapter(adapter, false)

        avatarUri?.let { bindAvatarFromUri(it) } ?: bindAvatar(true)
    }

    /**
     * New contacts are ignored. For an existing contact, a null lookup (deleted elsewhere) closes
     * the editor.
     */
    override fun onPersonalContactsChanged() {
        if (currentAccount.isEmpty()) return
        personal.getContact(currentAccount) { contact ->
            if (contact == null) {
                toolbar.hideKeyboard()
                finish()
            }
        }
    }

    /**
     * Searches depth-first and focuses the first AppCompatEditText it finds; it returns whether
     * any was found.
     */
    private fun setFocus(parentView: ViewGroup): Boolean {
        val childCount = parentView.childCount
        for (childIndex in 0 until childCount) {
            val it = parentView.getChildAt(childIndex)
            if (it is ViewGroup) {
                if (setFocus(it)) return true
            } else if (it is AppCompatEditText) {
                it.focusWithKeyboard()
                return true
            }
        }
        return false
    }

    /**
     * Handle from bindAvatarToView. It is unbound before any rebind, so at most one binding is
     * live.
     */
    private var avatarBinding: Long? = null

    /**
     * Does nothing for a new contact. With active false it only releases the current binding.
     */
    private fun bindAvatar(active: Boolean) {
        if (currentAccount.isEmpty()) return
        avatarBinding?.let {
            avatars.unbindAvatar(it)
            avatarBinding = null
        }
        avatarBinding = if (active) avatars.bindAvatarToView(
            currentAccount,
            AvatarType.CONTACT,
            AvatarSize.PROFILE_EDIT,
            avatar,
            currentContact?.avatarUri ?: "",
            currentContact?.name ?: FullName.EMPTY,
            R.drawable.empty_avatar_128
        ) else null
    }

    /**
     * For Uri.EMPTY this only unbinds. Otherwise the image is loaded within 640×640; if loading
     * fails, the current image is left in place.
     */
    private fun bindAvatarFromUri(uri: Uri) {
        if (uri == Uri.EMPTY) {
            return bindAvatar(false)
        }
        AvatarPicker.loadImageProgressive(this, uri, 640, 640)?.let {
            avatar.setImageBitmap(it)
        }
    }

    /**
     * The stored avatar is bound only while the activity is started and no replacement Uri is
     * pending; onStop releases it.
     */
    override fun onStart() {
        super.onStart()
        if (avatarUri == null) {
            bindAvatar(true)
        }
    }

    override fun onStop() {
        super.onStop()
        bindAvatar(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        personal.removeListener(this)
    }

    private val appbarOffsetListener = CollapsingAppBarAvatarListener()
    private var avatarUri: Uri? = null

    /**
     * When requirePermission returns false, a later grant under PICK_AVATAR_PERMISSION_REQUEST
     * calls this again from onRequestPermissionsResult.
     */
    fun pickImage() {
        if (requirePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PICK_AVATAR_PERMISSION_REQUEST)) {
            toolbar.post {
                AvatarPicker.pickImage(
                    this,
                    REQUEST_IMAGE_CAPTURE,
                    R.string.personal_photo_pick_hint
                )
            }
        }
    }

    /**
     * Uri.EMPTY marks removal. It is passed to savePersonalContact on OK and saved across
     * recreation.
     */
    private fun removeAvatar() {
        setSaveEnabled(true)
        avatarUri = Uri.EMPTY
        avatar.setImageResource(R.drawable.empty_avatar_128)
        bindAvatar(false)
        invalidateOptionsMenu()
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_IMAGE_CAPTURE -> if (resultCode == Activity.RESULT_OK) {
                // The source is the returned data Uri, falling back to AvatarPicker.tempImageUri.
                // If both are null, the whole handler returns without cropping.
                AvatarPicker.cropImage(
                    this,
                    resultCode,
                    data?.data ?: (AvatarPicker.tempImageUri ?: return),
                    640,
                    640,
                    REQUEST_IMAGE_CROP,
                    R.string.personal_photo_crop_hint
                )
            }

            REQUEST_IMAGE_CROP -> if (resultCode == Activity.RESULT_OK) {
                // The cropped result is read from tempImageUri, not from the result intent.
                AvatarPicker.tempImageUri?.let {
                    AvatarPicker.loadImageProgressive(this, it, 640, 640)?.let { bitmap ->
                        Log.v(TAG, "#change contact avatar got image: $it")
                        setSaveEnabled(true)
                        // The binding is released before avatarUri is set, so the stored avatar
                        // cannot overwrite the new bitmap.
                        bindAvatar(false)
                        avatarUri = it
                        avatar.setImageBitmap(bitmap)
                        invalidateOptionsMenu()
                    } ?: run {
                        Log.e(TAG, "#change contact avatar no cropped image: $it")
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only the first result is checked; a denial does nothing.
            PICK_AVATAR_PERMISSION_REQUEST -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage()
            }
        }
    }

    class ChooseAvatarDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return requireContext().let {
                val builder = AlertDialog.Builder(it) // Use the Builder class for convenient dialog construction
                    .setTitle(R.string.personal_photo_actions_header)
                    .setItems(
                        arrayOf(
                            resources.getString(R.string.personal_photo_action_pick),
                            resources.getString(R.string.personal_photo_action_remove)
                        )
                    )
                    { dialog, which ->
                        when (which) {
                            // Item 0 picks a new image and item 1 removes the avatar. Both assume
                            // the host activity is PersonalContactEditActivity.
                            0 -> (activity as PersonalContactEditActivity).pickImage()
                            1 -> (activity as PersonalContactEditActivity).removeAvatar()
                        }
                        dialog.dismiss()
                    }
                return builder.createThemedYesNo()
            }
        }
    }

    /**
     * Two paths: a live row is updated in place, or, after recreation, the value goes through the
     * contact and the rows are rebuilt.
     */
    private fun onDatePicked(date: Calendar) {
        Log.p(TAG, "picked birth date = ${date.timeInMillis} ($date)")
        val timeInMillis = date.timeInMillis
        // After recreation the row is no longer known, so the date goes into the contact and the
        // rows are rebuilt from it.
        if (birthdayField == null) {
            val contact = currentContact ?: return
            val adapter = rv.adapter as? PersonalContactsEditAdapter ?: return
            currentContact = patchContact(contact, adapter.contactFields).copy(newBirthday = timeInMillis)
            updateContactInfo()
            return
        }
        // itemType keeps the millis string that patchContact reads, and itemValue keeps the
        // display text. The row view is edited directly instead of rebuilding the adapter, and its
        // delete control is shown.
        birthdayField?.itemType = timeInMillis.toString()
        birthdayField?.itemValue = Clock.formatLongDate(timeInMillis)
        val itemValue = birthdayView?.findViewById<AppCompatEditText>(R.id.item_value)
        val itemDelete = birthdayView?.findViewById<View>(R.id.item_delete)
        itemDelete?.visibility = View.VISIBLE
        itemValue?.setText(birthdayField?.itemValue)
    }

    class PhonesCountExceededFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return requireActivity().let {
                val builder = AlertDialog.Builder(it).getLogged()
                    .setTitle(R.string.numpad_menu_add_to_existing)
                    .setMessage(R.string.numpad_save_shared_limit)
                    .setPositiveButton(R.string.btn_ok) { dialog, which ->
                        dialog.dismiss()
                    }
                return builder.createThemedYesNo()
            }
        }
    }

    /**
     * Reads the initial date from ARG_BIRTHDAY, defaulting to now; missing arguments are replaced
     * with an empty Bundle so the default applies.
     */
    class DatePickerFragment : DialogFragment() {
        companion object {
            const val ARG_BIRTHDAY = "birthday"
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            if (arguments == null) arguments = Bundle()
            val currentArgs = arguments!!
            val activity = requireActivity()
            val c = Calendar.getInstance()
            c.timeInMillis = currentArgs.getLong(ARG_BIRTHDAY, Calendar.getInstance().timeInMillis)
            return activity.createDatePickerDialog(
                R.string.action_ok,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
            ) { year: Int, monthOfYear: Int, dayOfMonth: Int ->
                val date = Calendar.getInstance()
                // Calendar months are 0-based and passed straight through. The time of day is left
                // at the current time, so the stored millis include it.
                date.set(year, monthOfYear, dayOfMonth)
                (activity as PersonalContactEditActivity).onDatePicked(date)
            }
        }
    }

    /**
     * Set by onPickDate and not saved in state, so both are null after recreation.
     */
    private var birthdayView: View? = null
    private var birthdayField: PersonalContactField? = null

    override fun onPickDate(field: PersonalContactField, view: View) {
        birthdayField = field
        birthdayView = view

        val dialog = DatePickerFragment()
        val args = Bundle()
        // A missing or unparsable birthday opens the picker on today.
        args.putLong(DatePickerFragment.ARG_BIRTHDAY, field.itemType.toBirthday() ?: Calendar.getInstance().timeInMillis)
        dialog.arguments = args
        dialog.show(supportFragmentManager, "DatePickerFragment")
    }

    /**
     * An empty or non-numeric string gives null: "abc" → null, "0" → 0.
     */
    private fun String.toBirthday(): Long? {
        try {
            if (this == "") return null
            return this.toLong()
        } catch (e: Exception) {
            return null
        }
    }
}
