/*
 * Shows one support ticket as a chat, or walks the user through creating a new ticket when the
 * ticket id is empty. open() picks the mode. In new-ticket mode a CreateNewTicketState moves step
 * by step as the user taps action rows in the list, and the typed message then goes to
 * SupportTickets.create; the fragment then reopens itself on the returned id. In existing mode
 * ExistingTicketLoader loads the ticket while the fragment is started and passes it to the adapter
 * through updateToTicket. The views binding exists only between onCreateView and onDestroyView, so
 * callbacks check it first.
 */
package com.pelmebex.talker.tickets

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cocosw.bottomsheet.BottomSheet
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentSupportTicketChatBinding
import com.pelmebex.talker.main.MasterDetailsActivity
import com.pelmebex.talker.main.NavigationFragment
import com.pelmebex.talker.main.NavigationHost
import com.rockerhieu.emojicon.Emoji
import com.rockerhieu.emojicon.EmojiBuilder
import com.rockerhieu.emojicon.picker.EmojiFragment
import com.rockerhieu.emojicon.picker.EmojiPage
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ellevio.api.tickets.SupportTickets
import ellevio.api.tickets.Ticket
import ellevio.api.tickets.TicketAttachment
import ellevio.api.tickets.TicketDeliveryState
import ellevio.api.tickets.TicketStatus
import ellevio.api.tickets.cachedUid
import ellevio.api.tickets.isActiveTicket
import ellevio.api.tickets.toTicket
import ellevio.http.HttpFileDownload
import ellevio.messenger.ChatBackgroundStorage
import ellevio.settings
import ellevio.singletons.Log
import ellevio.singletons.MediaPicker
import ellevio.ui.Searchable
import ellevio.ui.avatar.withDefaultSupportTicketsAvatar
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.ui.helpers.item
import ellevio.utils.ChooseDocument
import ellevio.utils.OnBackPressedListener
import ellevio.utils.TAG
import ellevio.utils.copyToClipboard
import ellevio.utils.createPhotoImageFile
import ellevio.utils.createVideoFile
import ellevio.utils.dpToPx
import ellevio.utils.focusWithKeyboard
import ellevio.utils.hideKeyboard
import ellevio.utils.launchOnMain
import ellevio.utils.openFile
import ellevio.utils.postDebounced
import ellevio.utils.scrolledToBottom
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.toFileProviderUri
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import kotlin.math.max
import kotlin.math.min

class SupportTicketChatFragment :
    NavigationFragment(),
    Searchable,
    OnBackPressedListener,
    EmojiPage.OnEmojiconClickedListener,
    EmojiFragment.OnEmojiconBackspaceClickedListener
{
    // Single SupportTickets instance from Injekt; comments, resends, cancels, log uploads and
    // ticket creation all go through it.
    internal val tickets: SupportTickets = Injekt.get()
    // Download manager shared with the adapter, so attachment rows and handleAttachmentClick see
    // the same download status.
    private val fileDownload = tickets.fileDownload

    private var adapter: SupportTicketMessagesAdapter? = null

    // Binding is non-null only between onCreateView and onDestroyView; every callback that touches
    // views reads it into a local and returns early when it is null.
    private var views: FragmentSupportTicketChatBinding? = null

    private var keyboardViewPresenter = KeyboardViewPresenter()

    // Empty string means new-ticket mode; any other value is the id of an existing ticket that
    // gets loaded.
    internal var ticketId: String = ""
    // The setter reacts only to a real change. While true, an overlay blocks the screen and the
    // key listener is removed, so the field cannot be typed into. Resetting inputType restores a
    // key listener for multi-line, auto-corrected sentence text.
    private var sending = false
        set(value) {
            if (field != value) {
                field = value
                views?.blockingOverlay?.visibility = if (value) View.VISIBLE else View.GONE
                updateTextInputState()
                views?.let {
                    if (value) {
                        it.textInput.keyListener = null
                    } else {
                        it.textInput.inputType = InputType.TYPE_CLASS_TEXT or
                            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                            InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    }
                }
            }
        }
    // True from configureToExistingTicket until the loader clears it; it disables the send and
    // attach buttons and picks between the loading indicator and the empty stub.
    internal var loading = false

    // Non-null while the attachment sheet is showing; showAttachmentChooser checks it so a second
    // tap does not stack another sheet.
    private var attachmentsChooser: BottomSheetDialog? = null

    internal var ticket: Ticket? = null
    // Holds either the loader coroutine or the ticket-creation coroutine; each new one cancels the
    // previous one first.
    private var ticketJob: Job? = null

    override val contentLayoutId: Int
        get() = R.layout.fragment_support_ticket_chat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Makes sure arguments exists so requireArguments below cannot throw for a fragment built
        // without newInstance.
        if (arguments == null) {
            arguments = Bundle()
        }
        // getString with a default returns "" both when the key is missing and when newInstance
        // stored a null id, so either case starts in new-ticket mode.
        ticketId = requireArguments().getString(ARG_ID, "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val views = FragmentSupportTicketChatBinding.inflate(inflater, container, false)
        this.views = views
        return views.root.also {
            rootView = it
        }
    }

    override fun onDestroyView() {
        // Lets the shared download manager drop downloads that are no longer active once the rows
        // that showed them are gone.
        fileDownload.clearInactive()
        keyboardViewPresenter.detachFromView()
        // Inside apply, adapter refers to the RecyclerView's adapter, not the fragment field.
        // Removing the scroll listener and the adapter keeps the list from calling back into this
        // fragment after its views are gone.
        views?.listView?.apply {
            removeOnScrollListener(scrollListener)
            adapter = null
        }
        views = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reads the binding that onCreateView just set; if it is null there is nothing to wire.
        val views = views ?: return
        keyboardViewPresenter.attachToView(requireActivity(), views)
        val messagesAdapter = SupportTicketMessagesAdapterImpl(requireContext(), fileDownload, adapterListener)
        // The adapter must be assigned before open(), because configureToCreateNewTicket and
        // configureToExistingTicket reach it through the nullable field and would otherwise skip
        // updating it.
        adapter = messagesAdapter
        open(ticketId)
        views.listView.apply {
            // stackFromEnd lays out the newest messages at the bottom. Recycling children on
            // detach lets their view holders be reused after the list leaves the window.
            layoutManager = LinearLayoutManager(this@SupportTicketChatFragment.context).apply {
                recycleChildrenOnDetach = true
                stackFromEnd = true
            }
            // Turning off item animations means rebuilt message lists appear at once, with no
            // change animation.
            itemAnimator = null
            adapter = messagesAdapter
            addOnScrollListener(scrollListener)
        }
        views.textInput.addTextChangedListener(textChangedListener)
        views.sendButton.setOnClickOnceListener {
            sendMessage()
        }
        views.selectAttachButton.setOnClickOnceListener {
            // The keyboard is hidden first and the sheet opens only in the completion callback, so
            // the two do not fight over screen space.
            keyboardViewPresenter.hideKeyboardWithCompletion {
                showAttachmentChooser()
            }
        }
        views.createNew.setOnClickOnceListener {
            (activity as? SupportTicketListFragment.Delegate)?.createTicket()
        }
        updateBackground(views.chatBackground)
    }

    override fun configureToolbar(host: NavigationHost) {
        super.configureDetailsToolbar(host)
        host.detailsToolbar.avatarView()?.let {
            it.visibility = View.VISIBLE
            it.withDefaultSupportTicketsAvatar("support-tickets@")
        }
        // Uses whatever ticket is cached, which may be null, so a new-ticket toolbar shows the
        // "new" title and status.
        updateToolbar(ticket)
    }

    override fun onBackPressed(toolbarAction: Boolean): Boolean {
        // A hardware back press first closes the keyboard when one is shown. Back from the
        // toolbar, or with no keyboard to hide, is left to the host.
        if (!toolbarAction && keyboardViewPresenter.hideKeyboard()) {
            return true
        }
        return false
    }

    fun open(ticketId: String) {
        // Also stored in arguments so a recreated fragment reopens the same ticket. This matters
        // after createNewTicket switches to the id it just created.
        this.ticketId = ticketId
        (arguments ?: Bundle().also {
            arguments = it
        }).putString(ARG_ID, ticketId)
        // Resets the count kept for viewed-marking, so each newly opened ticket starts again from
        // -1.
        lastMarkViewedCount = -1
        if (ticketId.isEmpty()) {
            configureToCreateNewTicket()
        } else {
            configureToExistingTicket()
        }
    }

    private fun updateBackground(view: ImageView) {
        ChatBackgroundStorage.setChatBackground(view, settings.appSettings.style.chatBackground)
    }

    private fun updateToolbar(ticket: Ticket?) {
        val masterDetails = activity as? MasterDetailsActivity ?: return
        val toolbar = masterDetails.detailsToolbar ?: return
        // An empty ticketId counts as new even when a ticket object is passed, so the toolbar
        // never shows a stale number while creating a ticket.
        if (ticket == null || ticketId.isEmpty()) {
            toolbar.title = resources.getString(R.string.support_ticket_new_title)
            toolbar.subtitle = resources.getString(R.string.support_ticket_status_new)
        } else {
            toolbar.title = ticket.number
            toolbar.subtitle = (ticket.status ?: TicketStatus.Unknown).title
        }
        // No ticket hides the whole bottom panel. An active status shows the text input. Any other
        // status shows only the create-new button, which invites a fresh ticket.
        val bottomPanelState = when {
            ticket == null -> BottomPanelState.None
            ticket.status.isActiveTicket -> BottomPanelState.Input
            else -> BottomPanelState.Inactive
        }
        configureBottomPanel(bottomPanelState)
    }

    private fun configureBottomPanel(state: BottomPanelState) {
        val views = views ?: return
        views.apply {
            bottomPanel.visibility = if (state == BottomPanelState.None) View.GONE else View.VISIBLE
            createNew.visibility = if (state == BottomPanelState.Inactive) View.VISIBLE else View.GONE
            inputPanel.visibility = if (state == BottomPanelState.Input) View.VISIBLE else View.GONE
        }
        // When the input panel is hidden, the keyboard must go too, or it would stay open over a
        // panel with no field.
        if (state != BottomPanelState.Input) {
            keyboardViewPresenter.hideKeyboard()
        }
        updateTextInputState()
    }

    private fun updateTextInputState() {
        val views = views ?: return
        views.apply {
            // Send appears only with text and while not sending. Attach appears only with an empty
            // field, while not sending and with a loaded ticket, so it never shows during ticket
            // creation. Both are disabled while loading.
            val notEmpty = textInput.text?.isNotEmpty() == true
            sendingIndicator.visibility = if (sending) View.VISIBLE else View.GONE
            sendButton.visibility = if (!notEmpty || sending) View.GONE else View.VISIBLE
            sendButton.isEnabled = !loading
            selectAttachButton.visibility = if (!notEmpty && !sending && ticket != null) View.VISIBLE else View.GONE
            selectAttachButton.isEnabled = !loading
        }
    }

    private fun sendMessage() {
        val views = views ?: return
        // Whitespace-only input is ignored. When createNewTicketState exists, the let returns
        // Unit, which is not null, so run is skipped in every step. The text is used only at step
        // 5, and the field is not cleared until creation succeeds.
        views.textInput.text?.toString()?.trim()?.takeIfNotEmpty()?.let { text ->
            createNewTicketState?.let { state ->
                // step where the message text is entered
                if (state.step == 5) {
                    state.message = text
                    views.textInput.hideKeyboard()
                    createNewTicket(state)
                }
            } ?: run {
                // An existing ticket clears the field at once, before the comment is queued.
                views.textInput.text = null
                sendComment(text, null)
            }
        }
    }

    private fun sendComment(text: String?, attachment: Uri?) {
        // Does nothing while there is no ticket id yet. An attachment-only comment is sent with a
        // single space as its text.
        ticketId.takeIfNotEmpty() ?: return
        tickets.addComment(ticketId, text ?: " ", attachment)
    }

    private fun configureToCreateNewTicket() {
        // A fresh state starts the creation dialog from its first step. updateToolbar(null) then
        // hides the bottom panel until step 5 shows the input.
        val state = CreateNewTicketState().also { createNewTicketState = it }
        adapter?.updateNewTicket(state)
        updateToolbar(null)
    }

    private var createNewTicketState: CreateNewTicketState? = null

    // Returns true when the tap was consumed. Each answer moves the step by two: once at once and
    // once 100 ms later. The adapter is refreshed only after the second move, so even steps are
    // never shown on their own; 1 goes to 3, then 3 goes to 5, where the message is typed.
    private fun handleAnswerInCreateNewTicket(actionId: Int, actionText: String?): Boolean {
        val views = views ?: return false
        val adapter = adapter ?: return false
        val steps = createNewTicketState ?: return false
        // While an earlier answer is still waiting for its delayed update, further taps are
        // ignored.
        if (steps.willPostAnswerDelay) {
            return false
        }
        // Action id -1 means go back. It moves two steps down in the same immediate-then-delayed
        // way; at step 0 there is nothing before it, so the tap is not consumed.
        if (actionId == -1) {
            // prev step
            if (steps.step == 0) {
                return false
            }
            steps.step--
            views.root.postDelayed({
                steps.step--
                adapter.updateNewTicket(steps)
            }, 100)
            return true
        }
        when (steps.step) {
            // category group selection
            1 -> {
                // At step 1 the action id is the key into supportTicketNewMenu; the chosen pair
                // supplies the category group and the categories offered at step 3.
                supportTicketNewMenu[actionId]!!.also {
                    steps.categoryGroup = it.first
                    steps.categoryList = it.second
                }
            }
            // category selection
            3 -> {
                // At step 3 the action id indexes the category list; an id outside the list leaves
                // the step unchanged and the tap unconsumed.
                val categoryList = steps.categoryList ?: return false
                val category = categoryList.getOrNull(actionId) ?: return false
                steps.category = category
            }
        }

        steps.step++

        views.root.postDelayed({
            steps.step++
            adapter.updateNewTicket(steps)
            // Reaching step 5 shows the text input and focuses it with the keyboard, so the user
            // can type the ticket message.
            if (steps.step == 5) {
                configureBottomPanel(BottomPanelState.Input)
                views.textInput.focusWithKeyboard()
            }
        }, 100)
        return true
    }

    private fun configureToExistingTicket() {
        // Captured locally so the loader keeps working on this id even if the field changes later.
        val ticketId = ticketId
        createNewTicketState = null
        ticketJob?.cancel()
        // Marks loading and empties the list before the loader runs, so the loading indicator
        // shows instead of the no-messages stub.
        loading = true
        adapter?.updateExisting(null)
        // A cached short ticket, when there is one, fills the toolbar and bottom panel before the
        // full load finishes.
        tickets.shortTicket(ticketId)?.let {
            updateToolbar(it.toTicket())
        }
        ticketJob = lifecycleScope.launch {
            // The loader runs each time the fragment reaches STARTED and is cancelled when it
            // stops, so it only works while the screen is visible.
            this@SupportTicketChatFragment.repeatOnLifecycle(Lifecycle.State.STARTED) {
                with(ExistingTicketLoader(this@SupportTicketChatFragment, ticketId)) { load() }
            }
        }
    }

    internal fun updateToTicket(ticket: Ticket?, closeIfNotExists: Boolean) {
        // A missing ticket either closes the details pane or, when closeIfNotExists is false,
        // leaves the screen unchanged.
        ticket ?: run {
            if (closeIfNotExists) {
                (activity as? MasterDetailsActivity)?.closeDetails()
            }
            return
        }
        updateToolbar(ticket)
        adapter?.updateExisting(ticket)
        // Scrolling is posted so it runs after the adapter's new items are laid out.
        views?.root?.post {
            adjustScroll()
        }
    }

    private fun createNewTicket(state: CreateNewTicketState) {
        // Without a chosen category nothing is sent; sending stays false.
        val category = state.category ?: return
        sending = true

        ticketJob?.cancel()
        ticketJob = lifecycleScope.launch {
            // create suspends until the service answers. A null id means failure: the typed
            // message and the step-5 state are kept, so the user can send again after the error
            // dialog.
            val newTicketId = tickets.create(category, state.message, null)
            sending = false
            newTicketId ?: run {
                ticketJob?.cancel()
                ticketJob = null
                context?.let {
                    ServiceAlertDialog.show(it, R.string.error_service_unavailable_try_again_later)
                }
                return@launch
            }

            // After success the text field is cleared and creation state is dropped before open()
            // switches to the new ticket's id.
            views?.textInput?.text = null
            createNewTicketState = null
            open(newTicketId)
        }
    }

    private val adapterListener = object : SupportTicketMessagesAdapter.Listener {
        override fun onMessagesCountChanged(count: Int) {
            val views = views ?: return
            // The empty stub appears only when the list is empty and loading is over. During
            // loading the indicator shows instead.
            views.noMessagesStub.visibility = if (count == 0 && !loading) View.VISIBLE else View.GONE
            views.loadingIndicator.visibility = if (loading) View.VISIBLE else View.GONE
        }

        override fun onMessagesItemClick(item: TicketMessage): Boolean {
            // In new-ticket mode, action rows are answers to the current step; any other row falls
            // through to the normal handling.
            if (createNewTicketState != null) {
                if (item is TicketMessage.Action) {
                    return handleAnswerInCreateNewTicket(item.actionId, item.text)
                }
            }
            // A plain tap on a failed message opens its menu but still reports the click as not
            // handled.
            if (item.deliveryState == TicketDeliveryState.Failed) {
                showMessageMenu(item)
            }
            return false
        }

        override fun onMessagesItemLongClick(item: TicketMessage): Boolean {
            // Long-press menus are disabled while a ticket is being created.
            if (createNewTicketState != null) {
                return false
            }
            showMessageMenu(item)
            return true
        }

        override fun onMessagesItemAttachmentClick(item: TicketMessage, attachment: TicketAttachment) {
            handleAttachmentClick(item, attachment)
        }
    }

    private fun showMessageMenu(message: TicketMessage) {
        val activity = activity ?: return
        val comment = message as? TicketMessage.Comment
        // Copy is offered only for comments. Resend and delete are offered only for messages whose
        // delivery failed.
        val canResend = message.deliveryState == TicketDeliveryState.Failed
        BottomSheet.Builder(activity, R.style.BottomSheet_StyleDialog).run {
            item(R.drawable.icon_copy, R.string.action_copy, comment != null).run {
                item(R.drawable.icon_forward, R.string.action_send, canResend)
            }.run {
                item(R.drawable.icon_delete, R.string.action_delete, canResend)
            }
            listener { di, i ->
                when (i) {
                    R.string.action_copy -> {
                        if (comment != null) {
                            activity.copyToClipboard(resources.getString(R.string.message_text), comment.text)
                        }
                    }
                    R.string.action_send -> {
                        tickets.resendComment(ticketId, message.id)
                    }
                    R.string.action_delete -> {
                        tickets.cancelComment(ticketId, message.id)
                    }
                }
            }
            build().also { sheet ->
                if (sheet.menu.hasVisibleItems()) {
                    sheet.setOnShowListener {
                        val contentHeight = sheet.window?.findViewById<View>(android.R.id.content)?.measuredHeight ?: return@setOnShowListener
                        val bottomPanelHeight = views?.bottomPanel?.measuredHeight ?: return@setOnShowListener
                        views?.listView?.apply {
                            val p = dpToPx(20)
                            // Pads the list so its last messages can scroll above the sheet. For
                            // example, content 600 px tall, a 150 px bottom panel and 20 dp equal
                            // to 60 px give 390 px. If the panel is taller than the content, max
                            // clamps to 0 before subtracting.
                            val bottomPadding = max(contentHeight - bottomPanelHeight, 0) - p
                            setPadding(paddingLeft, paddingTop, paddingRight, bottomPadding)
                        }
                    }
                    sheet.setOnDismissListener {
                        views?.listView?.apply {
                            val p = dpToPx(20)
                            // Restores the normal 20 dp bottom padding once the sheet is
                            // dismissed.
                            setPadding(paddingLeft, paddingTop, paddingRight, p)
                        }
                    }
                    sheet.show()
                }
            }
        }
    }

    private fun handleAttachmentClick(item: TicketMessage, attachment: TicketAttachment) {
        // Attachments without a source URL cannot be downloaded, so a tap on one does nothing.
        val url = attachment.sourceUrl ?: return
        val fileKey = attachment.filename
        val cacheKey = attachment.cachedUid
        val status = fileDownload.status(url, fileKey, cacheKey)
        // A tap toggles the download: a finished file opens from the cache, an active download
        // stops, and any other status starts or restarts it with the attachment's size.
        when (status.status) {
            HttpFileDownload.Status.DONE -> openFile(this, status.cachedFile.absolutePath, attachment.filename)
            HttpFileDownload.Status.ACTIVE -> fileDownload.stop(url)
            else -> fileDownload.start(url, fileKey, cacheKey, attachment.size)
        }
    }

    // Shared with ViewedMarker and reset to -1 by open().
    internal var lastMarkViewedCount: Int = -1

    // Posted through postDebounced with 250 ms whenever the list sits at its bottom. It launches
    // ViewedMarker on the lifecycle scope.
    private val markViewed = Runnable {
        lifecycleScope.launch {
            ViewedMarker(this@SupportTicketChatFragment).markViewed()
        }
    }

    // True while the user is at the bottom of the list. adjustScroll follows new messages only in
    // that case, so reading older messages is not interrupted.
    private var autoScroll = true
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        private var touchMode = false

        // A drag sets touchMode. When scrolling goes idle, autoScroll is true again only if the
        // list stopped at its bottom.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            when (newState) {
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    touchMode = true
                }
                RecyclerView.SCROLL_STATE_IDLE -> {
                    touchMode = false
                    autoScroll = recyclerView.scrolledToBottom
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Any movement caused by the user's finger turns auto-scroll off until the list
            // settles at the bottom again.
            if (touchMode) {
                autoScroll = false
            }
            // Reaching the bottom, by hand or by code, schedules viewed-marking.
            if (recyclerView.scrolledToBottom) {
                views?.root?.postDebounced(markViewed, 250)
            }
        }
    }

    private val textChangedListener = object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val views = views ?: return
            val text = views.textInput.text ?: return
            context?.let {
                // Emoji spans are built only for insertions shorter than 300 characters, so large
                // pastes are left as plain text. Inside this branch min(300, count) is always
                // count.
                if (count < 300) {
                    EmojiBuilder.addEmojis(
                        it,
                        text,
                        views.textInput.textSize.toInt(),
                        0,
                        start,
                        min(300, count),
                    )
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Runs after every edit so the send and attach buttons follow whether the field is
            // empty.
            updateTextInputState()
        }
    }

    // Created as a property so its result registration exists before the fragment starts.
    private val chooseDocument = ChooseDocument(this)

    // Registered at construction with a limit of 1. Only the first selected item is sent, as a
    // comment with no text.
    private val mediaPicker = MediaPicker.pickMultipleFromGallery(this, 1) { selected ->
        val first = selected.firstOrNull() ?: return@pickMultipleFromGallery
        Log.i(TAG, "selected: $selected")
        sendComment(null, first)
    }

    internal fun showAttachmentChooser() {
        if (attachmentsChooser != null) return
        val activity = activity ?: return
        val context = context ?: return
        val contentView = activity.layoutInflater.inflate(R.layout.sheet_attachments, null)
        // Every grid child is hidden first, then only the wanted buttons are shown again. The
        // video button stays hidden, so it is removed below together with any unknown children.
        contentView.findViewById<GridLayout>(R.id.grid).also { grid ->
            grid.children.forEach {
                it.visibility = View.GONE
            }

            grid.findViewById<View>(R.id.button_camera)?.apply {
                visibility = View.VISIBLE
                setOnClickOnceListener {
                    dismissAttachmentsChooser()
                    addImageFromCapture()
                }
            }
            grid.findViewById<View>(R.id.button_gallery)?.apply {
                visibility = View.VISIBLE
                setOnClickOnceListener {
                    dismissAttachmentsChooser()
                    addAttachmentFromGallery()
                }
            }
            grid.findViewById<View>(R.id.button_video)?.apply {
                visibility = View.GONE
                setOnClickOnceListener {
                    dismissAttachmentsChooser()
                    addVideoFromCapture()
                }
            }
            grid.findViewById<View>(R.id.button_file)?.apply {
                visibility = View.VISIBLE
                setOnClickOnceListener {
                    dismissAttachmentsChooser()
                    addAttachmentFromFile()
                }
            }
            grid.findViewById<View>(R.id.button_report)?.apply {
                visibility = View.VISIBLE
                setOnClickOnceListener {
                    dismissAttachmentsChooser()
                    addAttachmentFromLogs()
                }
            }

            // Hidden children are removed rather than left GONE, so childCount below counts only
            // the buttons that are shown.
            grid.children.filter { it.visibility != View.VISIBLE }.toList().forEach {
                grid.removeView(it)
            }

            val minItemWidthDp = 60
            val itemPaddingDp = (resources.getDimension(R.dimen.bottom_sheet_item_padding) / resources.displayMetrics.density).toInt()
            val usualColumnWidthDp = minItemWidthDp + itemPaddingDp + itemPaddingDp + 12
            // Column count is the screen width over the usual column width, at least 2, but never
            // more than the buttons there are. For example, with 8 dp padding a column is 60 + 8 +
            // 8 + 12 = 88 dp; a 360 dp screen gives 4, and four buttons give 4 columns.
            val columnsCount = min(grid.childCount, max(2, resources.configuration.screenWidthDp / usualColumnWidthDp))
            grid.columnCount = columnsCount
        }
        BottomSheetDialog(context, R.style.AppNew_BottomSheetDialog).also {
            attachmentsChooser = it
            it.setContentView(contentView)
            // Clearing the field on every dismissal, including swipe or outside tap, lets the
            // chooser open again.
            it.setOnDismissListener {
                attachmentsChooser = null
            }
            it.show()
        }
    }

    private fun dismissAttachmentsChooser() {
        attachmentsChooser?.dismiss()
        attachmentsChooser = null
    }

    private fun addImageFromCapture() {
        // When permissions are still missing, requirePermission2 returns false;
        // onRequestPermissionsResult2 retries this method once both are granted.
        if (!requirePermission2(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), IMAGE_CAPTURE_PERMISSION_REQUEST)) return
        val context = context ?: return
        val file = createPhotoImageFile() ?: return

        // The camera app writes into this file through a FileProvider URI. The result is read back
        // in onActivityResult2 from MediaPicker.latestCapturedUri, not from the result intent.
        val uri = toFileProviderUri(file, context, file.name)
        MediaPicker.captureImageWithResult(this, REQUEST_IMAGE_CAPTURE, uri, file)
    }

    private fun addVideoFromCapture() {
        if (!requirePermission2(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), VIDEO_CAPTURE_PERMISSION_REQUEST)) return
        val context = context ?: return
        val file = createVideoFile() ?: return

        val uri = toFileProviderUri(file, context, file.name)
        MediaPicker.getVideoWithResult(this, REQUEST_VIDEO_CAPTURE, uri, file)
    }

    private fun addAttachmentFromGallery() {
        if (!requirePermission2(Manifest.permission.WRITE_EXTERNAL_STORAGE, PICK_IMAGE_PERMISSION_REQUEST)) return
        // The picker is launched for both images and videos; its callback sends the first item.
        mediaPicker.launch(PickVisualMediaRequest(PickVisualMedia.ImageAndVideo))
    }

    private fun addAttachmentFromFile() {
        launchOnMain {
            // chooseDocument suspends until the user picks a file of any type, or cancels and gets
            // null, in which case nothing is sent.
            val uri = chooseDocument(arrayOf("*/*"))
            Log.d(TAG, "sending file $uri")
            uri ?: return@launchOnMain
            sendComment(null, uri)
        }
    }

    private fun addAttachmentFromLogs() {
        launchOnMain {
            // A non-null value is the wait in minutes before logs may be uploaded again. For
            // example, 5 shows the plural message with 5 and sends nothing.
            Log.nextUploadDelayMinutes(ticketId)?.also {
                context?.let { context ->
                    ServiceAlertDialog.show(context, resources.getQuantityString(
                            R.plurals.bugreport_rate_limit, it, it))
                }
                return@launchOnMain
            }
            // Logs can only go to an existing ticket; an empty id stops here.
            val ticket = ticketId.takeIfNotEmpty() ?: return@launchOnMain
            tickets.addLogsComment(ticket)
        }
    }

    override fun onRequestPermissionsResult2(requestCode: Int, granted: Map<String, Boolean>) {
        // A permission missing from the result map counts as denied, because of the comparison
        // with true.
        val picturesPermission = granted[Manifest.permission.WRITE_EXTERNAL_STORAGE] == true
        val cameraPermission = granted[Manifest.permission.CAMERA] == true
        // Each request code retries the action that asked for permission. Camera actions need both
        // storage and camera; the gallery needs only storage.
        when (requestCode) {
            PICK_IMAGE_PERMISSION_REQUEST -> {
                if (picturesPermission) {
                    addAttachmentFromGallery()
                }
            }
            IMAGE_CAPTURE_PERMISSION_REQUEST -> {
                if (picturesPermission && cameraPermission) {
                    addImageFromCapture()
                }
            }
            VIDEO_CAPTURE_PERMISSION_REQUEST -> {
                if (picturesPermission && cameraPermission) {
                    addVideoFromCapture()
                }
            }
        }
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Only RESULT_OK sends the capture. A cancelled capture leaves the created file
            // unsent.
            REQUEST_IMAGE_CAPTURE -> {
                if (resultCode == Activity.RESULT_OK) {
                    Log.i(TAG, "captured image: ${MediaPicker.latestCapturedUri}")
                    MediaPicker.latestCapturedUri?.let {
                        sendComment(null, it)
                    }
                }
            }
            REQUEST_VIDEO_CAPTURE -> {
                if (resultCode == Activity.RESULT_OK) {
                    Log.i(TAG, "captured video: ${MediaPicker.latestCapturedFile} from ${data?.component?.className}")
                    // The video branch also sends latestCapturedUri, the URI captured when the
                    // capture began; the intent data is only logged.
                    MediaPicker.latestCapturedUri?.let {
                        sendComment(null, it)
                    }
                }
            }
        }
    }

    private fun adjustScroll() {
        val listView = views?.listView ?: return
        // Nothing scrolls while the user is reading older messages. With an empty list lastIndex
        // is -1 and only the viewed-mark is scheduled.
        listView.adapter?.let {
            if (autoScroll) {
                (it.itemCount - 1).also { lastIndex ->
                    if (lastIndex >= 0) {
                        listView.scrollToPosition(lastIndex)
                    }
                }
                views?.root?.postDebounced(markViewed, 250)
            }
        }
    }

    override fun onEmojiconClicked(emoji: Emoji) {
        val views = views ?: return
        // Emoji picker input goes into the message field and passes through textChangedListener
        // like typed text.
        EmojiFragment.input(views.textInput, emoji)
    }

    override fun onEmojiconBackspaceClicked(v: View) {
        val views = views ?: return
        EmojiFragment.backspace(views.textInput)
    }

    companion object {
        /**
         * Permission request codes go to onRequestPermissionsResult2, and capture codes go to
         * onActivityResult2, so equal numbers in the two groups are told apart by callback.
         */
        private const val PICK_IMAGE_PERMISSION_REQUEST = 1

        private const val IMAGE_CAPTURE_PERMISSION_REQUEST = 2
        private const val REQUEST_IMAGE_CAPTURE = 2

        private const val VIDEO_CAPTURE_PERMISSION_REQUEST = 3
        private const val REQUEST_VIDEO_CAPTURE = 3

        private const val ARG_ID = "arg1"

        /**
         * A null or omitted id opens the new-ticket flow, because onCreate reads a stored null as
         * "".
         */
        fun newInstance(ticketId: String? = null) = SupportTicketChatFragment().also {
            it.arguments = Bundle().apply {
                putString(ARG_ID, ticketId)
            }
        }
    }
}
