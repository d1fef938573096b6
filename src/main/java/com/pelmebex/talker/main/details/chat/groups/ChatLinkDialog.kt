/*
 * Shows a chat's join link in a bottom sheet, lets the user copy it or revoke it for a new one,
 * and requests a link when the stored chat has none. onCreateDialog binds the views, reads the
 * chat id and then either shows the stored link through setLink or starts a request through
 * renewChatLink. newLinkLocalId is the shared state that ties each request to its failure
 * callback. A successful link arrives through update, while failures arrive through the
 * EndpointCallbacks listener, which is added in onCreateDialog and removed in onDestroyView.
 */
package com.pelmebex.talker.main.details.chat.groups

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelmebex.talker.R
import io.supercharge.shimmerlayout.ShimmerLayout
import ellevio.messenger.Chat
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.EndpointCallbacks
import ellevio.singletons.Metrica
import ellevio.utils.applyRippleBackground
import ellevio.utils.copyToClipboard
import ellevio.utils.enableViews
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.showToast
import ellevio.utils.takeIfNotEmpty
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ChatLinkDialog : BottomSheetDialogFragment() {

    companion object {
        private const val ARG_CHAT = "arg1"

        /**
         * The chat id is passed in the fragment arguments, so it is still available when the
         * fragment is recreated.
         */
        fun new(chatId: String) = ChatLinkDialog().apply {
            arguments = Bundle().apply {
                putString(ARG_CHAT, chatId)
            }
        }
    }

    private val chatsStorage: ChatStorage = Injekt.get()
    private val chatting: Chatting = Injekt.get()
    private val endpointCallbacks: EndpointCallbacks = Injekt.get()

    private var chatId: String = ""
    /**
     * Empty until the first renewChatLink call, then holds the local id Chatting returned for the
     * latest request.
     */
    private var newLinkLocalId: String = ""
    private lateinit var text: TextView
    private lateinit var description: TextView
    private lateinit var copyLink: ViewGroup
    private lateinit var renewLink: ViewGroup
    private lateinit var shimmer: ShimmerLayout
    private lateinit var linkStub: View

    override fun getTheme() = R.style.AppNew_BottomSheetDialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        val contentView = layoutInflater.inflate(R.layout.group_link_dialog, null)
        text = contentView.findViewById(R.id.link)
        description = contentView.findViewById(R.id.description)
        copyLink = contentView.findViewById(R.id.copyLink)
        renewLink = contentView.findViewById(R.id.renewLink)
        shimmer = contentView.findViewById(R.id.shimmerView)
        linkStub = contentView.findViewById(R.id.linkStub)

        dialog.setContentView(contentView)

        // A missing argument becomes an empty id, which is used as is for both the storage lookup
        // and any request.
        chatId = arguments?.getString(ARG_CHAT).orEmpty()
        val chat = chatsStorage.get(chatId)
        // Open and closed channels get the channel wording; any other type, or a chat not found in
        // storage, gets the general text.
        description.setText(
                if (chat != null && (chat.type == ChatType.OPEN_CHANNEL || chat.type == ChatType.CLOSED_CHANNEL))
                    R.string.chat_link_description_channel
                else R.string.chat_link_description
        )
        val link = chat?.joinLink ?: ""
        if (link.isNotEmpty()) {
            setLink(link)
        } else {
            // No link yet: request a new one
            copyLink.enableViews(false)
            renewLink.enableViews(false)
            // With no existing link, the request starts with an empty revokeLink and the buttons
            // stay disabled until setLink runs, or until the request fails (renew only).
            renewChatLink(link)
        }

        endpointCallbacks.addListener(endpointCallbacksListener)

        return dialog
    }

    override fun onDestroyView() {
        endpointCallbacks.removeListener(endpointCallbacksListener)

        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // shimmer is lateinit and only assigned in onCreateDialog, so this relies on that method
        // having run.
        shimmer.stopShimmerAnimation()

        super.onDismiss(dialog)
    }

    fun update(chat: Chat) {
        // A null or empty joinLink is treated as a revoked link, so the sheet shows a toast and
        // closes instead of showing a blank link.
        val link = chat.joinLink.orEmpty()
        if (link.isEmpty()) {
            val error = getString(R.string.chat_link_revoked)
            showError(error)
            dismiss()
        } else {
            setLink(link)
        }
    }

    /**
     * Both click handlers capture this link value, so renew revokes exactly the link on screen and
     * copy copies it, and each call rebinds them to the new value.
     */
    private fun setLink(link: String) {
        linkStub.visibility = View.INVISIBLE
        shimmer.stopShimmerAnimation()
        text.text = link
        copyLink.enableViews(true)
        renewLink.enableViews(true)
        copyLink.applyRippleBackground()
        renewLink.applyRippleBackground()

        copyLink.setOnClickOnceListener {
            context?.copyToClipboard(link, link)
            showToast(getString(R.string.chat_link_copied))
            Metrica.reportEvent(Metrica.Events.CHAT_LINK_COPY)
            dismiss()
        }
        renewLink.setOnClickOnceListener {
            renewChatLink(link)
            Metrica.reportEvent(Metrica.Events.CHAT_LINK_REVOKE)
        }
    }

    private fun showError(text: String) = showToast(text)

    /**
     * Clears the text and shows the shimmering placeholder, then keeps both buttons disabled until
     * setLink runs or the request fails.
     */
    private fun renewChatLink(revokeLink: String) {
        copyLink.enableViews(false)
        renewLink.enableViews(false)
        text.text = null
        linkStub.visibility = View.VISIBLE
        shimmer.startShimmerAnimation()
        newLinkLocalId = chatting.renewChatLink(chatId, revokeLink)
    }

    // Reports a failure only for the link request started by this dialog
    private val endpointCallbacksListener = object : EndpointCallbacks.Listener {
        override fun onChatLinkFailed(localId: String, error: Throwable) {
            // Failures of requests this dialog did not start, or of an older request, are ignored.
            if (localId == newLinkLocalId) {
                // If the exception has a null or empty message, its class name is shown instead,
                // for example "IOException".
                showError(error.message?.takeIfNotEmpty() ?: error.javaClass.simpleName)
                // Storage is read again here: if the chat still has a link it is restored,
                // otherwise only renew is re-enabled and copy stays disabled.
                val link = chatsStorage.get(chatId)?.joinLink.orEmpty()
                if (link.isNotEmpty()) {
                    setLink(link)
                } else {
                    shimmer.stopShimmerAnimation()
                    renewLink.enableViews(true)
                    // link is empty on this branch, so a retry asks for a new link without
                    // revoking one.
                    renewLink.setOnClickOnceListener { renewChatLink(link) }
                }
            }
        }
    }

}
