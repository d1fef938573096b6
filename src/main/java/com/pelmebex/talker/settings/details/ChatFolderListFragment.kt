/*
 * Builds the settings page for chat folders: a switch that turns folders on or off, the user's
 * folder list, and a footer that offers predefined folders which are not yet added. A
 * ConcatAdapter joins a header, the folder list and a footer; all three read the chatFolders list,
 * which is a copy of ChatStorage folders without the ALL folder. The copy is refreshed on resume
 * and whenever the storage listener reports a folder change. Delete, create and reorder requests
 * go to the ChatFolders api. Drag reordering changes only the local list until the drag ends; at
 * that point the new order is compared with storage and sent.
 */
package com.pelmebex.talker.settings.details

import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cocosw.bottomsheet.BottomSheet
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ViewSettingsChatFolderItemBinding
import com.pelmebex.talker.settings.MasterDetailSettings
import ellevio.errors.uiString
import ellevio.messenger.ChatFolder
import ellevio.messenger.ChatFolders
import ellevio.messenger.ChatStorage
import ellevio.messenger.PredefinedFolder
import ellevio.messenger.Profile
import ellevio.singletons.Metrica
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.ui.dialogs.getLogged
import ellevio.ui.dsl.ActionOption
import ellevio.ui.dsl.SeparatorOption
import ellevio.ui.dsl.SwitchOption
import ellevio.ui.dsl.TextOption
import ellevio.ui.dsl.ValueOption
import ellevio.ui.dsl.actionOption
import ellevio.ui.dsl.recyclerView
import ellevio.ui.dsl.separatorOption
import ellevio.ui.dsl.switchOption
import ellevio.ui.dsl.valueOption
import ellevio.ui.dsl.view
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.ui.helpers.backgroundColor
import ellevio.ui.helpers.dip
import ellevio.ui.helpers.item
import ellevio.ui.helpers.lparams
import ellevio.ui.helpers.matchParent
import ellevio.utils.CoroutineOperation
import ellevio.utils.FullWidthDividerItemDecoration
import ellevio.utils.SingleItemAdapter
import ellevio.utils.contains
import ellevio.utils.createThemedYesNo
import ellevio.utils.dpToPx
import ellevio.utils.notifyDataSetChanged
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.uiHandler
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ChatFolderListFragment : SettingsPage() {

    override val titleResId = R.string.settings_chats_folders

    private val chatStorage: ChatStorage = Injekt.get()
    private val api: ChatFolders = Injekt.get()
    private val profile: Profile = Injekt.get()

    /**
     * Runs the predefined-folder creation request through launchOnMain.
     */
    private val pendingRequest = CoroutineOperation()
    /**
     * Local, ordered copy of the stored folders without ALL; indices match chatFoldersAdapter
     * positions, and drag moves change this list before any request is sent.
     */
    private val chatFolders = ArrayList<ChatFolder>()

    private var isBusy = false
    private var blockingView: View? = null

    /**
     * Shows or hides the overlay that swallows touches while a request runs; blockingView is null
     * between onDestroyView and the next onCreateView, so the call then only sets the flag.
     */
    private fun setBusy(value: Boolean) {
        isBusy = value
        blockingView?.visibility = if (value) View.VISIBLE else View.GONE
    }

    inner class ChatFolderView(val views: ViewSettingsChatFolderItemBinding) : RecyclerView.ViewHolder(views.root) {
        var item: ChatFolder? = null

        init {
            // Long-press drag is disabled in the touch callback, so dragging can start only from
            // this handle on ACTION_DOWN; returning false leaves the touch unconsumed.
            views.dragger.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN)
                    chatFoldersTouchHelper.startDrag(this)

                false
            }

            itemView.setOnClickOnceListener {
                item?.let {
                    onChatFolderClick(it)
                }
            }

            itemView.setOnLongClickListener {
                item?.let {
                    onChatFolderLongClick(it)
                }
                // Returning true consumes the long click.
                true
            }
        }

        fun bind(folder: ChatFolder) {
            item = folder

            views.title.text = folder.displayName

            // Shows the chat count only when it is non-zero; for example, 3 chats give "3", while
            // 0 or a null list give null text.
            views.summary.text = folder.chats?.size?.takeUnless { it == 0 }?.toString()
        }
    }

    inner class ChatFoldersAdapter : RecyclerView.Adapter<ChatFolderView>() {

        override fun getItemCount() = chatFolders.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatFolderView {
            val binding = ViewSettingsChatFolderItemBinding.inflate(layoutInflater, parent, false)
            return ChatFolderView(binding)
        }

        override fun onBindViewHolder(holder: ChatFolderView, position: Int) {
            holder.bind(chatFolders[position])
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Metrica.reportEvent(Metrica.Events.CHAT_GROUP_SHOW)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context

        val layout = FrameLayout(context).apply {
            recyclerView {
                lparams(matchParent, matchParent)

                backgroundColor = ContextCompat.getColor(context, R.color.details_background)
                adapter = concatAdapter
                addItemDecoration(FullWidthDividerItemDecoration(context))
                layoutManager = LinearLayoutManager(context)

                // Attaches the drag callback that chatFoldersTouchListener defines to this list.
                chatFoldersTouchHelper.attachToRecyclerView(this)

                clipToPadding = false
                adjustSystemInsets(bottom = true)
            }

            view {
                lparams(matchParent, matchParent)

                backgroundColor = ContextCompat.getColor(context, R.color.listview_shading)
                visibility = View.GONE
                isFocusable = true
                isClickable = true
                // Consumes every touch so the list underneath can't be used while the page is
                // busy; it stays hidden until setBusy(true).
                setOnTouchListener { _, _ -> true }

                blockingView = this
            }
        }

        rootView = layout
        return layout
    }

    override fun onDestroyView() {
        // Drops the overlay reference so setBusy does not touch a destroyed view.
        blockingView = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // The listener is registered only between onResume and onPause, so the list is reloaded
        // here to pick up any changes made while the page was paused.
        chatStorage.addListener(chatsListener)

        configureAdapters()
        updateChatFolders()
    }

    override fun onPause() {
        super.onPause()

        chatStorage.removeListener(chatsListener)
    }

    /**
     * Removes both optional adapters before it adds them again, so repeated calls never add them
     * twice; the header is rebound because its folder section depends on useFolders.
     */
    internal fun configureAdapters() {
        concatAdapter.removeAdapter(chatFoldersAdapter)
        concatAdapter.removeAdapter(footerAdapter)

        headerAdapter.notifyDataSetChanged()

        if (settings.chats.useFolders) {
            concatAdapter.addAdapter(chatFoldersAdapter)
            concatAdapter.addAdapter(footerAdapter)
        }
    }

    /**
     * Left empty; the whole layout is built in onCreateView.
     */
    override fun inflateSettings(parent: ViewGroup) {
    }

    private fun updateChatFolders() {
        // The size is read before clearing so the notify helper gets the old item count as well as
        // the new one.
        val oldCount = chatFoldersAdapter.itemCount

        chatFolders.clear()
        chatFolders += chatStorage.folders()
        // ALL is never listed or reordered here; onSelectedChanged drops it with the same filter
        // when it compares orders.
        chatFolders.removeAll { it.predefinedType == PredefinedFolder.ALL }

        chatFoldersAdapter.notifyDataSetChanged(oldCount)
        // The header shows the folder count and the footer filters its recommendations against
        // chatFolders, so both are rebound after the list changes.
        headerAdapter.notifyDataSetChanged()
        footerAdapter.notifyDataSetChanged()
    }

    private val chatsListener = object : ChatStorage.Listener {
        override fun onChatFoldersChanged() {
            updateChatFolders()
        }
    }

    internal fun onChatFolderClick(folder: ChatFolder) {
        // Predefined folders can't be opened for editing; a click on one does nothing.
        if (ChatFolder.isPredefined(folder.folderId))
            return

        openChatFolder(folder.folderId)
    }

    private fun onChatFolderLongClick(folder: ChatFolder) {
        val context = context ?: return
        val title = folder.displayName

        BottomSheet.Builder(context, R.style.BottomSheet_StyleDialog)
            .title(title)
            .item(R.drawable.icon_delete2, R.string.settings_chat_folders_delete_action)
            .listener { _, it ->
                if (it == R.string.settings_chat_folders_delete_action) {
                    // Deletion needs a confirmation whose message includes the folder title.
                    AlertDialog.Builder(context).getLogged()
                        .setMessage(resources.getString(R.string.settings_chat_folders_delete_confirm, title))
                        .setNegativeButton(R.string.btn_cancel) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .setPositiveButton(R.string.btn_delete) { dialog, _ ->
                            dialog.dismiss()

                            // The local list is not changed here; it changes only when
                            // chatsListener reports a folder change.
                            api.deleteChatFolder(folder.folderId)
                        }
                        .createThemedYesNo()
                        .show()
                }
            }
            .build()
            .show()
    }

    /**
     * The builder reads settings.chats and chatFolders, which is why configureAdapters and
     * updateChatFolders notify this adapter after either one changes.
     */
    private val headerAdapter = SingleItemAdapter {
        backgroundColor = ContextCompat.getColor(context, R.color.colorBackground)

        val chatSettings = settings.chats

        switchOption {
            titleResource = R.string.settings_chat_folders_use
            state = chatSettings.useFolders

            dividerVisible = true

            onChanged { newState ->
                val activity = (activity as? MasterDetailSettings) ?: return@onChanged

                chatSettings.useFolders = newState
                activity.saveSettings(false)

                // The adapter change runs in a callback posted 100 ms later, not inside the
                // switch's change handler.
                postDelayed({ configureAdapters() }, 100)

                Metrica.reportEvent(Metrica.Events.CHAT_GROUP_TOGGLE)
            }
        }

        addView(TextOption(context).apply {
            summaryResource = R.string.settings_chat_folders_use_hint

            dividerVisible = false
            setVerticalPadding(top = dpToPx(8), bottom = dpToPx(6))
        })

        if (chatSettings.useFolders) {
            separatorOption {
                titleResource = R.string.settings_chat_folders_list_title
                type = SeparatorOption.Type.First

                thickness = dip(8)

                // The count does not include the hidden ALL folder.
                summary = chatFolders.size.toString()
            }

            valueOption {
                titleResource = R.string.settings_chat_folders_create
                iconResource = R.drawable.group_chat_edit_add_member

                dividerVisible = true

                onClicked {
                    createChatFolder()
                }
            }
        }
    }

    private val chatFoldersAdapter = ChatFoldersAdapter()

    private val footerAdapter = SingleItemAdapter {
        backgroundColor = ContextCompat.getColor(context, R.color.colorBackground)

        // Predefined types that are already in the list are left out; for example, if UNREAD and
        // PINNED exist, only ROSTER, GROUPS and CHANNELS are offered.
        val recommended = arrayOf(PredefinedFolder.UNREAD, PredefinedFolder.PINNED, PredefinedFolder.ROSTER, PredefinedFolder.GROUPS, PredefinedFolder.CHANNELS)
                .filterNot { item -> chatFolders.contains { folder -> folder.predefinedType == item } }

        addView(TextOption(context).apply {
            summaryResource = R.string.settings_chat_folders_list_hint

            dividerVisible = false
            // Bottom padding is 6 dp when the recommended section follows and 16 dp when the
            // footer ends with this hint.
            setVerticalPadding(top = dpToPx(8), bottom = dpToPx(if (recommended.isNotEmpty()) 6 else 16))
        })

        if (recommended.isNotEmpty()) {
            separatorOption {
                titleResource = R.string.settings_chat_folders_recommended_title
                type = SeparatorOption.Type.First

                thickness = dip(8)
            }

            for (predefined in recommended) {
                val title = predefined.displayName
                val icon = predefined.iconResId

                actionOption {
                    this.title = title

                    iconResource = icon
                    actionIconResource = R.drawable.mds_plus

                    dividerVisible = true

                    onClicked {
                        // Sends the predefined id to the api; the new folder appears after
                        // chatsListener reports the change.
                        createPredefinedChatFolder(predefined.id)
                    }
                }
            }

            separatorOption {
                type = SeparatorOption.Type.Last

                thickness = dip(8)
            }
        }
    }

    private fun openChatFolder(folderId: String?) {
        val context = activity ?: return

        // createChatFolder passes null here, and onChatFolderClick passes the id of an existing
        // custom folder.
        startActivity(ChatFolderEditActivity.intent(context, folderId))
    }

    private fun createChatFolder() {
        val context = activity ?: return

        val maxFolders = profile.maxFolderCount
        // A negative limit means no check; with a limit of 10, ten listed folders (ALL not
        // counted) show the limit error instead of opening the editor.
        if (maxFolders >= 0 && chatFolders.size >= maxFolders) {
            ServiceAlertDialog.show(context, R.string.error_folders_limit_reached)
            return
        }

        openChatFolder(null)
    }

    private fun createPredefinedChatFolder(id: String) {
        // The overlay is cleared on both success and failure; an error is shown as a dialog only
        // if the fragment is still attached.
        pendingRequest.launchOnMain {
            try {
                setBusy(true)

                api.createPredefinedChatFolder(id)
                setBusy(false)
            } catch (e: Throwable) {
                setBusy(false)

                activity?.let { ServiceAlertDialog.show(it, e.uiString()) }
            }
        }
    }

    private fun moveChatFolder(source: Int, target: Int) {
        if (source == target)
            return

        // Remove-then-insert puts the item exactly at target; for example, with [A, B, C], moving
        // 0 to 2 gives [B, C, A], which matches notifyItemMoved(0, 2).
        val temp = chatFolders.removeAt(source)
        chatFolders.add(target, temp)

        chatFoldersAdapter.notifyItemMoved(source, target)
    }

    private val chatFoldersTouchListener = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            // Refuses drops onto header or footer rows, which belong to other adapters in the
            // ConcatAdapter.
            if (target.bindingAdapter !== chatFoldersAdapter)
                return false

            // Binding positions are relative to chatFoldersAdapter, so they index chatFolders
            // directly.
            val sourcePosition = source.bindingAdapterPosition
            val targetPosition = target.bindingAdapterPosition

            moveChatFolder(sourcePosition, targetPosition)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // Do nothing
        }

        // Dragging starts only from the dragger handle set up in ChatFolderView.
        override fun isLongPressDragEnabled(): Boolean {
            return false
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)

            // A null holder means the drag has ended; the stored order, without ALL, is compared
            // with the local order, and a reorder request is sent only if they differ, so a folder
            // dropped back in its old place sends nothing.
            if (viewHolder == null) uiHandler.post {
                val oldFolders = chatStorage.folders()
                    .mapNotNull { if (it.predefinedType == PredefinedFolder.ALL) null else it.folderId }

                val newFolders = chatFolders
                    .map { it.folderId }

                if (oldFolders != newFolders)
                    api.reorderChatFolders(newFolders)
            }
        }

        override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            // Do not allow moving above/beyond topmost/downmost item
            val position = viewHolder.bindingAdapterPosition

            // Vertical movement is clamped at the ends: the first row can't move up and the last
            // row can't move down; for example, dY of -20 at position 0 becomes 0, and an unknown
            // position gets 0 as well.
            val deltaY = if (position != RecyclerView.NO_POSITION && (dY <= 0 && position > 0 || dY > 0 && position < chatFolders.lastIndex))
                dY
            else
                0f

            super.onChildDraw(c, recyclerView, viewHolder, dX, deltaY, actionState, isCurrentlyActive)
        }
    }

    /**
     * Drives dragging for the list; ChatFolderView calls startDrag on it.
     */
    private val chatFoldersTouchHelper = ItemTouchHelper(chatFoldersTouchListener)

    /**
     * Sets the fixed row order of header, folders and footer; configureAdapters later removes and
     * re-adds the last two.
     */
    private val concatAdapter = ConcatAdapter(headerAdapter, chatFoldersAdapter, footerAdapter)
}
