/*
 * Activity for editing a group's or channel's topic, description, avatar, channel type, public
 * flag and history visibility. Pending edits are sent through Chatting only when Done is tapped.
 * onCreate reads the chat key from the intent, restores typed text and the avatar choice from
 * saved state, and builds PageEditGroupName. The page reports edits through the Delegate
 * callbacks, which store pending values in the saved* fields and invalidate the menu.
 * onCreateOptionsMenu then compares those values with the current chat to enable or disable Done.
 * Between onStart and onStop a ChatStorage listener re-runs updateChat, which refreshes the chat
 * snapshot or closes the screen. Avatar changes go through a permission check, an optional
 * pick-or-remove dialog, image picking, cropping and bitmap loading.
 */
package com.pelmebex.talker.main.details.chat.groups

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
import android.view.ViewGroup

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment

import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.newchat.PageEditGroupName
import com.pelmebex.talker.pick.AvatarPicker

import ellevio.config
import ellevio.config.ServerTogglesPreferences
import ellevio.messenger.Avatars
import ellevio.messenger.ChannelType
import ellevio.messenger.Chat
import ellevio.messenger.ChatMemberRole
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.singletons.Log
import ellevio.ui.dialogs.logged
import ellevio.ui.elements.PageBase
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.enable
import ellevio.utils.ActivityWithResult
import ellevio.utils.TAG
import ellevio.utils.configureBackNavigation
import ellevio.utils.createThemedYesNo
import ellevio.utils.requirePermission

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Hosts the edit page and acts as its delegate, so the page's edits land in this activity's
 * pending fields.
 */
class GroupNameActivity : ActivityWithResult(), PageEditGroupName.Delegate {

    private val chatsStorage = Injekt.get<ChatStorage>()
    private val chatsManager = Injekt.get<Chatting>()

    private lateinit var pageEditGroupName: PageEditGroupName

    private lateinit var toolbar: Toolbar
    private var doneItem: MenuItem? = null

    /**
     * Key used both to look up the chat in ChatStorage and as the target of every Chatting call;
     * it stays empty when the intent lacks ARG_ACCOUNT, and updateChat then does nothing.
     */
    private var account = ""

    /**
     * Snapshot that Done-button checks and onDone diff against; it is replaced on every successful
     * updateChat.
     */
    private var chat = Chat.EMPTY

    /**
     * Three states: null means the avatar is unchanged, Uri.EMPTY means removal is pending, and
     * any other URI is a cropped image waiting to be uploaded.
     */
    private var savedAvatarUrl: Uri? = null
    /**
     * For these three fields, null means the user has not touched the control, so the chat's own
     * value applies.
     */
    private var savedChannelType: ChatType? = null
    private var savedIsPublic: Boolean? = null
    private var savedShowPreviousHistory: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_group_name_settings)

        toolbar = findViewById(R.id.toolbar)

        adjustActivityInsets(StatusStyle.dark, topBound = toolbar, bottomBound = findViewById(R.id.view_edit_group_name), navigationBarStyle = NavigationStyle.transparent)

        configureBackNavigation(toolbar, this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })

        account = intent.getStringExtra(ARG_ACCOUNT) ?: ""

        // restore instance

        if (savedInstanceState != null) {
            // The removed flag is checked first, so a pending removal survives recreation even
            // though no URI was stored for it.
            savedAvatarUrl =
                if (savedInstanceState.getBoolean(KEY_SAVED_AVATAR_REMOVED))
                    Uri.EMPTY
                else
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                        savedInstanceState.getParcelable<Uri>(KEY_SAVED_AVATAR_URI)
                    else
                        savedInstanceState.getParcelable(KEY_SAVED_AVATAR_URI, Uri::class.java)
        }

        // Only a real picked image is decoded, at the same 640x640 size used for cropping; both
        // null and Uri.EMPTY give no bitmap.
        val avatarBitmap = if (savedAvatarUrl != null && savedAvatarUrl != Uri.EMPTY)
            AvatarPicker.loadImageProgressive(
                context = this,
                imageUri = savedAvatarUrl!!,
                targetWidth = 640,
                targetHeight = 640
            )
                    else
                null

        val avatars = Injekt.get<Avatars>()
        // The chat can be missing here, leaving Chat.EMPTY, and updateChat in onResume then
        // finishes the activity.
        chat = chatsStorage.get(account) ?: Chat.EMPTY
        pageEditGroupName =
            PageEditGroupName(
                pageView = findViewById<ViewGroup>(R.id.view_edit_group_name),
                delegate = this,
                account = account,
                avatars = avatars,
                savedAvatar = avatarBitmap,
                initialGroupTopic = savedInstanceState?.getString(KEY_SAVED_GROUP_TOPIC) ?: chat.topic,
                initialGroupDescription = savedInstanceState?.getString(KEY_SAVED_GROUP_DESCR) ?: chat.description
            )

        // These are provisional values; updateChat in onResume overrides them with any pending
        // choices.
        pageEditGroupName.chatType = chat.type
        pageEditGroupName.isPublic = chat.isPublic

        supportActionBar?.setTitle(
            when (chat.type) {
                ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL -> R.string.channel_profile_edit
                else -> R.string.group_profile_edit
            }
        )

        // apply changes to page

        if (savedAvatarUrl == Uri.EMPTY) {
            pageEditGroupName.setAvatar(null)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(KEY_SAVED_GROUP_TOPIC, editedGroupTopic)
        outState.putString(KEY_SAVED_GROUP_DESCR, editedGroupDescription)

        // Uri.EMPTY is written as null here, and KEY_SAVED_AVATAR_REMOVED carries the removal
        // state instead.
        outState.putParcelable(
            KEY_SAVED_AVATAR_URI,
            if (savedAvatarUrl != Uri.EMPTY) savedAvatarUrl else null
        )

        outState.putBoolean(KEY_SAVED_AVATAR_REMOVED, savedAvatarUrl == Uri.EMPTY)
    }

    override fun onStart() {
        super.onStart()

        // Storage updates arrive only while the activity is started; onResume re-reads the chat,
        // so changes made while stopped are still picked up.
        chatsStorage.addListener(chatsListener)
    }

    override fun onStop() {
        chatsStorage.removeListener(chatsListener)

        super.onStop()
    }

    override fun onResume() {
        // Refreshes the chat, or finishes the activity, before it becomes interactive.
        updateChat()

        super.onResume()
    }

    /**
     * Runs again after each invalidateOptionsMenu, which is how every edit callback refreshes the
     * Done button.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_ok, menu)

        doneItem = menu.findItem(R.id.action_ok)

        // check the Done button
        val editedTopic = editedGroupTopic
        val editedDescription = editedGroupDescription

        val sameGroupTopic = editedTopic == chat.topic
        val sameGroupDescription = editedDescription == chat.description
        val sameGroupAvatar = savedAvatarUrl == null // "nothing" means being unchanged, "remove avatar" will update avatarUrl = EMPTY
        // Choosing a value equal to the chat's current one counts as unchanged. For example,
        // setting savedIsPublic to false on a chat that is already non-public leaves Done disabled
        // unless something else changed.
        val sameChannelType = savedChannelType == null || savedChannelType == chat.type
        val sameIsPublic = savedIsPublic == null || savedIsPublic == chat.isPublic
        val sameShowPreviousHistory = savedShowPreviousHistory == null || savedShowPreviousHistory == chat.showPreviousHistory
        val allUnchanged = sameGroupTopic && sameGroupDescription && sameGroupAvatar && sameChannelType && sameIsPublic && sameShowPreviousHistory
        // A blank topic always disables Done, even if other fields changed.
        doneItem?.enable(editedTopic.isNotBlank() && !allUnchanged)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_ok -> {
                onDone(pageEditGroupName)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private val editedGroupTopic get() = pageEditGroupName.groupTopic
    private val editedGroupDescription get() = pageEditGroupName.groupDescription

    private fun pickAvatarImage(titleId: Int) {
        AvatarPicker.pickImage(
            activity = this,
            requestCode = REQUEST_IMAGE_CAPTURE,
            activityNameId = titleId
        )
    }

    /**
     * Only marks the removal as pending; removeChatAvatar is called in onDone.
     */
    private fun removeAvatarImage() {
        Log.v(TAG, "#changeavatar removed")

        savedAvatarUrl = Uri.EMPTY

        pageEditGroupName.setAvatar(null)

        // enable Done button
        invalidateOptionsMenu()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PICK_AVATAR_PERMISSION_REQUEST -> {
                // Only the first grant result is checked; calling pickGroupAvatar again repeats
                // the permission check, which now passes.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickGroupAvatar()
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Step two and step three of avatar selection: picking leads to cropping, and cropping leads
     * to loading the bitmap into the page.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_IMAGE_CAPTURE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // If the result intent carries no URI, AvatarPicker.tempImageUri is used
                    // instead; when both are null, the pick is silently dropped.
                    val imageUri = data?.data ?: AvatarPicker.tempImageUri
                        ?: return

                    val account = account
                    // Checked against storage rather than the chat snapshot, and treated as not a
                    // channel when the chat is missing.
                    val isChannel = chatsStorage.get(account)?.let { chat ->
                        (chat.type == ChatType.OPEN_CHANNEL || chat.type == ChatType.CLOSED_CHANNEL)
                    } == true

                    val cropHint = (if (isChannel) R.string.channel_photo_crop_hint else R.string.new_group_photo_crop_hint)

                    AvatarPicker.cropImage(
                        activity = this,
                        resultCode = resultCode,
                        pickImageResult = imageUri,
                        targetWidth = 640,
                        targetHeight = 640,
                        requestCode = REQUEST_IMAGE_CROP,
                        activityNameId = cropHint
                    )
                }
            }

            REQUEST_IMAGE_CROP -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The crop result is read from AvatarPicker.tempImageUri, not from the result
                    // intent.
                    val croppedUri = AvatarPicker.tempImageUri

                    if (croppedUri != null) {
                        val avatarBitmap = AvatarPicker.loadImageProgressive(
                            context = this,
                            imageUri = croppedUri,
                            targetWidth = 640,
                            targetHeight = 640
                        )
                        // If decoding fails, savedAvatarUrl keeps its previous value, so the
                        // failed crop neither changes the avatar nor enables Done.
                        if (avatarBitmap != null) {
                            Log.vP(TAG, "#changeavatar got image: $croppedUri")

                            savedAvatarUrl = croppedUri

                            pageEditGroupName.setAvatar(avatarBitmap)

                            // enable Done button
                            invalidateOptionsMenu()
                        } else {
                            Log.e(TAG, "#changeavatar no cropped image: $croppedUri")
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by the page, and again after a permission grant; without permission it returns and
     * waits for onRequestPermissionsResult.
     */
    override fun pickGroupAvatar() {
        if (!requirePermission(activity = this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PICK_AVATAR_PERMISSION_REQUEST)) {
            return
        }

        val isChannel = chatsStorage.get(account)?.let { chat ->
            (chat.type == ChatType.OPEN_CHANNEL || chat.type == ChatType.CLOSED_CHANNEL)
        }

        val titleId = (if (isChannel == true) R.string.channel_photo_pick_hint else R.string.new_group_photo_pick_hint)

        // The pick-or-remove dialog appears only when there is an avatar to remove: a newly picked
        // one, or a non-empty stored avatarUri. A pending removal (Uri.EMPTY) goes straight to the
        // picker.
        if (savedAvatarUrl != Uri.EMPTY &&
            (savedAvatarUrl != null || chatsStorage.get(account)?.run { avatarUri }?.isNotEmpty() == true)) {
            ChooseAvatarDialog.newInstance(titleId).show(supportFragmentManager, "chooseAvatarDialog")

        } else {
            pickAvatarImage(titleId)
        }
    }

    /**
     * Casts its host to GroupNameActivity, so it must only be shown from this activity.
     */
    class ChooseAvatarDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // With an empty Bundle, getInt(ARG_TITLE) returns 0 instead of throwing on null.
            if (arguments == null) {
                arguments = Bundle()
            }

            return requireContext()
                .let { AlertDialog.Builder(it) }
                .setTitle(arguments!!.getInt(ARG_TITLE))
                .setItems(
                    arrayOf(
                        resources.getString(R.string.personal_photo_action_pick),
                        resources.getString(R.string.personal_photo_action_remove)
                    )
                ) { dialog, which ->
                    dialog.dismiss()

                    // The indexes follow the order of the items array: 0 is pick, 1 is remove.
                    when (which) {
                        0 -> (activity as GroupNameActivity).pickAvatarImage(arguments!!.getInt(ARG_TITLE))
                        1 -> (activity as GroupNameActivity).removeAvatarImage()
                    }

                }
                .createThemedYesNo()
        }

        companion object {
            private const val ARG_TITLE = "arg1"
            fun newInstance(titleId: Int): ChooseAvatarDialog {
                return ChooseAvatarDialog().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_TITLE, titleId)
                    }
                }
            }
        }
    }

    override fun onChannelTypeChanged(channelType: ChatType) {
        savedChannelType = channelType

        // enable Done button
        invalidateOptionsMenu()
    }

    override fun onPublicChanged(isPublic: Boolean) {
        savedIsPublic = isPublic

        // enable Done button
        invalidateOptionsMenu()
    }

    override fun onShowPreviousHistoryChanged(show: Boolean) {
        savedShowPreviousHistory = show

        // enable Done button
        invalidateOptionsMenu()
    }

    /**
     * Text edits carry no value of their own; the menu rebuild reads the page's current text.
     */
    override fun onChanging(page: PageBase) {
        invalidateOptionsMenu()
    }

    /**
     * Sends only the changes that differ from the chat snapshot, then closes without waiting for
     * any result.
     */
    override fun onDone(page: PageBase) {
        val editedTopic = editedGroupTopic
        val editedDescription = editedGroupDescription
        // Stored values are trimmed before comparison. For example, a stored " News " and an
        // edited "News" count as the same topic.
        val savedTopic = chat.topic.trim()
        val savedDescription = chat.description.trim()

        // takeIf turns an untouched value, or one equal to the chat's, into null, meaning there is
        // nothing to send.
        val updateIsPublic = savedIsPublic.takeIf { it != chat.isPublic }
        val updateShowPreviousHistory = savedShowPreviousHistory.takeIf { it != chat.showPreviousHistory }

        if (editedTopic.isNotEmpty() && (editedTopic != savedTopic || editedDescription != savedDescription)) {
            if ((chat.type == ChatType.OPEN_CHANNEL || chat.type == ChatType.CLOSED_CHANNEL)) {
                // Other channels are searched for the same topic ignoring case. On a match, onDone
                // returns before any change is sent, avatar and type included.
                chatsStorage.items().values.firstOrNull { it.chatId != chat.chatId && (it.type == ChatType.OPEN_CHANNEL || it.type == ChatType.CLOSED_CHANNEL) && editedTopic.equals(it.topic, true) }?.let {
                    AlertDialog.Builder(this).logged
                        .setMessage(R.string.channel_already_exists)
                        .setPositiveButton(R.string.btn_ok) { d, _ -> d.dismiss() }
                        .createThemedYesNo().show()

                    return
                }
            }

            // editChat also carries the publicity change, so changeChatPublicity is used only when
            // the text is unchanged.
            chatsManager.editChat(account, editedTopic, editedDescription, updateIsPublic)

        } else if (updateIsPublic != null) {
            chatsManager.changeChatPublicity(account, updateIsPublic)
        }

        // For channels the type is sent on every Done, falling back to the current type when the
        // user did not change it.
        when (chat.type) {
            ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL -> {
                when (savedChannelType ?: chat.type) {
                    ChatType.OPEN_CHANNEL ->
                        chatsManager.changeChannelType(account, ChannelType.OPEN)

                    ChatType.CLOSED_CHANNEL ->
                        chatsManager.changeChannelType(account, ChannelType.CLOSED)

                    else -> {}
                }
            }
            else -> {}
        }

        updateShowPreviousHistory?.let {
            chatsManager.changeHistoryVisibility(account, it)
        }

        savedAvatarUrl?.let { savedAvatarUrl ->
            if (savedAvatarUrl == Uri.EMPTY) {
                chatsManager.removeChatAvatar(account)
            }
            else {
                chatsManager.changeChatAvatar(account, savedAvatarUrl)
            }
        }

        finish()
    }

    private fun updateChat() {
        if (account.isEmpty()) {
            return
        }

        val chat = chatsStorage.get(account)
        // && binds tighter than ||. The screen closes when the chat is missing, when it is a group
        // chat the user was kicked from, or when the user has no membership or only the MEMBER
        // role.
        if (chat == null || chat.type == ChatType.GROUP_CHAT && chat.presence == ChatPresence.KICKED || chat.memberMe.let { it == null || it.chatRole == ChatMemberRole.MEMBER }) {
            finish()
            return
        }

        // Storing the fresh chat and rebuilding the menu re-checks the Done state against the new
        // values.
        this.chat = chat
        invalidateOptionsMenu()

        // Pending choices take priority, so a remote update does not undo the user's unsaved
        // toggles.
        pageEditGroupName.chatType = savedChannelType ?: chat.type
        pageEditGroupName.isPublic = savedIsPublic ?: chat.isPublic
        // The history control is updated only for group chats, and only when the server enables
        // HISTORY_VISIBILITY.
        if (chat.type == ChatType.GROUP_CHAT && config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.HISTORY_VISIBILITY)) {
            pageEditGroupName.showPreviousHistory = savedShowPreviousHistory ?: chat.showPreviousHistory
        }
    }

    private val chatsListener = object : ChatStorage.Listener {

        override fun onChatUpdated(old: Chat, new: Chat) {
            if (new.chatId == account) updateChat()
        }

        override fun onChatRemoved(chat: Chat, reason: Int) {
            if (chat.chatId == account) updateChat()
        }

        // This event has no chat to filter on, so the chat is always re-read.
        override fun onChatsChanged() {
            updateChat()
        }

    }

    companion object {

        /**
         * Shares the string "arg1" with ChooseAvatarDialog's ARG_TITLE without clashing, because
         * each key lives in a different Bundle.
         */
        const val ARG_ACCOUNT = "arg1"

        // activity state keys
        private const val KEY_SAVED_GROUP_TOPIC = "saved1"
        private const val KEY_SAVED_AVATAR_URI = "saved2"
        private const val KEY_SAVED_AVATAR_REMOVED = "saved3"
        private const val KEY_SAVED_GROUP_DESCR = "saved4"

        /**
         * These codes must stay distinct: onActivityResult2 and onRequestPermissionsResult tell
         * flows apart only by requestCode.
         */
        private const val REQUEST_IMAGE_CAPTURE = 1
        private const val REQUEST_IMAGE_CROP = 2

        private const val PICK_AVATAR_PERMISSION_REQUEST = 3

        /**
         * The only shown way to launch this screen; the account passed here becomes the key for
         * every storage lookup and Chatting call.
         */
        fun start(context: Context, account: String) {
            context.startActivity(
                Intent(context, GroupNameActivity::class.java).apply {
                    putExtra(ARG_ACCOUNT, account)
                }
            )
        }
    }

}
