/*
 * Lets the user create a chat folder, or edit an existing one, by changing its name and its set of
 * chat ids. onCreate reads the folder id extra and looks it up in chatStorage, and configureFolder
 * seeds both the working values and the baseline values from it. Name edits, chooser results and
 * long-press removals all update the working values and then call updateHasChanges, which enables
 * or disables the Save menu item. Saving runs inside pendingRequest: it updates an existing folder
 * or creates a new one. A storage listener reloads the folder while there are no local edits, and
 * closes the screen once the folder is gone.
 */
package com.pelmebex.talker.settings.details

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cocosw.bottomsheet.BottomSheet
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityChatFolderEditBinding
import com.pelmebex.talker.databinding.ViewChatFolderEditHeaderBinding
import com.pelmebex.talker.main.master.chats.ChatListItemViewModel

import ellevio.errors.uiString
import ellevio.messenger.ChatFolder
import ellevio.messenger.ChatFolders
import ellevio.messenger.ChatStorage
import ellevio.ui.dialogs.getLogged
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.ui.helpers.item as bottomSheetItem
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.utils.CoroutineOperation
import ellevio.utils.FullWidthDividerItemDecoration
import ellevio.utils.configureBackNavigation
import ellevio.utils.createThemedYesNo
import ellevio.utils.createThemedDangerYesNo
import ellevio.utils.hideKeyboard
import ellevio.utils.rootLayout
import ellevio.utils.enableViews
import ellevio.utils.setOnClickOnceListener

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

import kotlin.coroutines.cancellation.CancellationException

class ChatFolderEditActivity: AppCompatActivity() {
    private val chatStorage: ChatStorage = Injekt.get()
    private val api: ChatFolders = Injekt.get()

    private lateinit var views:  ActivityChatFolderEditBinding

    /**
     * The remove button does not close the screen itself. Closing after a delete happens here,
     * once storage no longer returns the folder for folderId.
     */
    private val chatsListener = object: ChatStorage.Listener {
        override fun onChatFoldersChanged() {
            folderId?.let { folderId ->
                val folder = chatStorage.folderById(folderId)
                if (folder == null) {
                    dismiss()
                } else {
                    // Reloading is skipped while there are unsaved edits so the user's changes are
                    // not overwritten. A reload resets the baseline too, so hasChanges ends up
                    // false.
                    if (!hasChanges) {
                        configureFolder(folder)
                    }
                }
            }
        }
    }

    private inner class HeaderViewHolder(val views: ViewChatFolderEditHeaderBinding): RecyclerView.ViewHolder(views.root) {
        init {
            views.chooseChats.onClicked { chooseChats() }
        }
    }

    /**
     * This is registered as a field initializer because result launchers must be registered before
     * the activity is started. A cancelled result or a null intent leaves the chat set unchanged;
     * otherwise the selection replaces the whole set.
     */
    private val chatsChooser =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            if (result.resultCode == RESULT_OK && data != null) {
                ChatListChooseActivity.selectedFromActivityResult(data)?.let {
                    updateChatList(it.toSet())
                }
            }
        }

    private val adapterListener = object : ChatListChooseAdapter.Listener {
        override fun onListContentChanged(list: ChatListChooseAdapter) {
        }

        override fun onListItemClick(item: ChatListItemViewModel, view: View?) {
        }

        // Content changes and plain clicks are ignored here; only a count change and a long press
        // have an effect.
        override fun onListItemsCountChanged(itemsCount: Int) {
            // Rebind the header so its chat count stays current
            if (adapter.itemCount > 0) {
                // Position 0 of the ConcatAdapter is the header, because headerAdapter comes first
                // and always has exactly one item.
                adapter.notifyItemChanged(0)
            }
        }

        // A confirmed delete only removes the chat from the local folderChats set; nothing is
        // stored until Save. Returning true consumes the long press.
        override fun onListItemLongClick(item: ChatListItemViewModel, view: View?): Boolean {
            val label = item.displayName.toString()
            BottomSheet.Builder(this@ChatFolderEditActivity, R.style.BottomSheet_StyleDialog).title(label)
                .bottomSheetItem(R.drawable.icon_delete2, R.string.settings_chats_folder_delete_action)
                .listener { _, which ->
                    if (which == R.string.settings_chats_folder_delete_action) {
                        getLogged(AlertDialog.Builder(this@ChatFolderEditActivity))
                            .setMessage(resources.getString(R.string.settings_chats_folder_delete_confirm, label))
                            .setNegativeButton(R.string.btn_cancel) { dlg, _ ->
                                dlg.dismiss()
                            }.setPositiveButton(R.string.btn_delete) { dlg, _ ->
                                dlg.dismiss()
                                deleteChat(item.chatId)
                            }.createThemedYesNo().show()
                    }
                }
                .build()
                .show()
            return true
        }
    }

    private val headerAdapter = object : RecyclerView.Adapter<HeaderViewHolder>() {
        override fun getItemCount() = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder = HeaderViewHolder(
            ViewChatFolderEditHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )

        // The count is read from folderChats at bind time, so it only refreshes when position 0 is
        // rebound.
        override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
            holder.views.chatsHeader.summary = folderChats.count().toString()
        }
    }

    /**
     * chatFilter starts empty; configureFolder and updateChatList replace it with the folder's
     * current chat ids.
     */
    private val listAdapter: ChatListChooseAdapter = ChatListChooseAdapter(this, adapterListener, null).apply {
        chatFilter = setOf()
    }
    private val adapter = ConcatAdapter(headerAdapter, listAdapter)

    /**
     * A null id means a new folder is being created; it also selects the create path in
     * saveFolderAndDismiss.
     */
    private var folderId: String? = null
    private var folderName: String = ""
    private var folderChats: Set<String> = setOf()
    /**
     * Baseline values compared by updateHasChanges; only configureFolder sets them.
     */
    private var initialFolderName: String = ""
    private var initialFolderChats: Set<String> = setOf()
    private var hasChanges = false
    private var isBusy = false
    /**
     * Runs the save; finish cancels it.
     */
    private val pendingRequest = CoroutineOperation()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val folderId = intent.getStringExtra(EXTRA_FOLDER_ID)
        this.folderId = folderId

        views = ActivityChatFolderEditBinding.inflate(layoutInflater)
        setContentView(views.root)

        adjustActivityInsets(StatusStyle.dark, views.chatList, views.toolbar, views.bottomPanel, navigationBarStyle = NavigationStyle.transparent)

        views.toolbar.configureBackNavigation(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                confirmAndDismiss()
            }
        })

        // The listener stays registered until onDestroy, even when the early return below closes
        // the screen.
        chatStorage.addListener(chatsListener)
        folderId?.let {
            val folder = chatStorage.folderById(it)
            // For an unknown id the screen closes at once, and the return skips wiring up the name
            // field, the list and the remove button.
            if (folder == null) {
                dismiss()
                return
            }
            configureFolder(folder)
        } ?: configureFolder(null)

        views.nameEdit.onChanged { view, text ->
            val name = text.toString()
            // configureFolder assigns folderName before it sets the field text, so that
            // programmatic text arrives here equal and is not counted as an edit.
            if (folderName == name) {
                return@onChanged
            }
            // Clears the empty-name error that saveFolderAndDismiss may have shown.
            view.setError(null)
            folderName = name
            updateHasChanges()
        }

        views.chatList.run {
            adapter = this@ChatFolderEditActivity.adapter
            addItemDecoration(FullWidthDividerItemDecoration(context))
            itemAnimator = null
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(context)
        }

        views.removeButton.setOnClickListener {
            // Acts only for an existing folder; configureFolder also hides the button when
            // folderId is null or empty.
            folderId ?: return@setOnClickListener
            getLogged(AlertDialog.Builder(this))
                .setMessage(resources.getString(R.string.settings_chat_folders_delete_confirm, folderName))
                .setNegativeButton(R.string.btn_cancel) { dlg, _ ->
                    dlg.dismiss()
                }.setPositiveButton(R.string.btn_delete) { dlg, _ ->
                    dlg.dismiss()
                    api.deleteChatFolder(folderId)
                }.createThemedYesNo().show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        chatStorage.removeListener(chatsListener)
    }

    override fun finish() {
        // Cancelling here also stops a save coroutine that is still running. A create that is
        // still in progress is abandoned rather than reported.
        pendingRequest.cancel()
        super.finish()
        views.root.hideKeyboard()
    }

    /**
     * This is rebuilt on every invalidateOptionsMenu call from updateHasChanges, so Save is
     * enabled exactly when hasChanges is true.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.clear()
        menu.add(R.string.action_save).run {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            isEnabled = hasChanges
            setOnClickOnceListener {
                saveFolderAndDismiss()
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            confirmAndDismiss()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back and the home arrow both end up here. Confirming with the reset action discards the
     * edits and finishes.
     */
    private fun confirmAndDismiss() {
        if (!hasChanges) {
            dismiss()
            return
        }
        getLogged(AlertDialog.Builder(this))
            .setMessage(R.string.dismiss_unsaved_confirmation)
            .setNegativeButton(R.string.action_stay) { dlg, _ ->
                dlg.dismiss()
            }.setPositiveButton(R.string.action_reset) { dlg, _ ->
                dlg.dismiss()
                finish()
            }.createThemedDangerYesNo().show()
    }

    private fun dismiss() {
        finish()
    }

    private fun saveFolderAndDismiss() {
        pendingRequest.launchOnMain {
            // An empty name shows an error, and the screen stays open.
            if (folderName.isEmpty()) {
                views.nameEdit.setError(R.string.settings_chats_folder_name_hint, focus = true)
                return@launchOnMain
            }

            // The update path shows no busy state and has no error handling; it closes right after
            // the call.
            folderId?.let { folderId ->
                api.updateChatFolder(folderId, folderName, folderChats)
                dismiss()
                return@launchOnMain
            }

            try {
                setBusy(true)
                api.createChatFolder(folderName, folderChats)
                dismiss()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // On failure the screen is re-enabled and the error is shown; the user's input is
                // kept.
                setBusy(false)
                ServiceAlertDialog.show(this@ChatFolderEditActivity, e.uiString())
            }
        }
    }

    private fun chooseChats() {
        chatsChooser.launch(ChatListChooseActivity.intent(this, folderChats.toTypedArray()))
    }

    /**
     * Working and baseline values are set to the same thing, so hasChanges becomes false. A null
     * folder gives an empty name and an empty chat set.
     */
    private fun configureFolder(folder: ChatFolder?) {
        this.folderName = folder?.name.orEmpty()
        this.folderChats = folder?.chats.orEmpty()
        this.initialFolderName = folderName
        this.initialFolderChats = folderChats
        views.run {
            nameEdit.text = folderName
            listAdapter.chatFilter = folderChats
            removeButton.isVisible = !folderId.isNullOrEmpty()
        }
        updateHasChanges()
    }

    /**
     * Every change to the chat set goes through here, so the list filter and the Save state stay
     * in step.
     */
    private fun updateChatList(updateChats: (Set<String>) -> Set<String>) {
        folderChats = updateChats(folderChats)
        listAdapter.chatFilter = folderChats
        updateHasChanges()
    }

    private fun updateChatList(chatIds: Set<String>) {
        updateChatList { chatIds }
    }

    private fun deleteChat(chatId: String) {
        // The set is copied before removal, so initialFolderChats is never modified. Removing an
        // absent id leaves the set equal.
        updateChatList { it.toMutableSet().apply { remove(chatId) } }
    }

    private fun updateHasChanges() {
        // Set equality compares contents. For example, with an initial set {a, b}, removing b and
        // then choosing {a, b} again makes the sets equal, so Save is disabled again.
        hasChanges = folderName != initialFolderName || folderChats != initialFolderChats
        invalidateOptionsMenu()
    }

    // Shades and disables the whole screen while a request is running
    private fun setBusy(value: Boolean) {
        isBusy = value
        // When rootLayout is null, only the flag changes.
        rootLayout?.let { root ->
            root.foreground = if (value) ColorDrawable(ContextCompat.getColor(root.context, R.color.listview_shading)) else null
            root.enableViews(!value, false)
        }
    }

    companion object {
        private const val EXTRA_FOLDER_ID = "arg1"
        
        /**
         * Passing a null folderId opens the screen in create mode.
         */
        fun intent(context: Context, folderId: String?) = Intent(context, ChatFolderEditActivity::class.java).putExtra(EXTRA_FOLDER_ID, folderId)
    }
}
