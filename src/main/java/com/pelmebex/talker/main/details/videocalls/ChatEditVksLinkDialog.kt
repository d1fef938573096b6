/*
 * Shows a chat's video conference link in a bottom sheet, lets the user copy or share it, and lets
 * users whose role is not MEMBER ask for a new one. onCreateDialog inflates the views, reads the
 * chat id from the arguments, wires the three buttons and shows the stored link, asking for a
 * fresh link at once when none is stored. renewVksLink blanks the link behind a shimmer, fetches a
 * new link through chatting and hands it to setLink, which re-enables the buttons. Both methods
 * share the binding in _fragmentView and return early once it is cleared.
 */
package com.pelmebex.talker.main.details.videocalls

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.DialogChatEditVksLinkBinding
import ellevio.errors.uiString
import ellevio.messenger.Chat
import ellevio.messenger.ChatMemberRole
import ellevio.messenger.ChatStorage
import ellevio.messenger.Chatting
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.ui.dialogs.getLogged
import ellevio.utils.CoroutineOperation
import ellevio.utils.copyToClipboard
import ellevio.utils.createThemedYesNo
import ellevio.utils.enableView
import ellevio.utils.enableViews
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.showToast
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * ChatEditVksLinkDialog - shows, copies, shares and renews the video conference link of a chat
 */
class ChatEditVksLinkDialog : BottomSheetDialogFragment() {

    /**
     * Null before inflation and after onDestroyView, so late coroutine work in renewVksLink and
     * setLink finds no views and stops.
     */
    private var _fragmentView: DialogChatEditVksLinkBinding? = null

    private val chatting: Chatting = Injekt.get()
    private val chats: ChatStorage = Injekt.get()

    /**
     * Every renewal request is launched through this one operation object.
     */
    private var pendingRequest = CoroutineOperation()

    /**
     * Stays empty until onCreateDialog reads the arguments; renewVksLink sends this id to chatting
     * and uses it to look the chat up again afterwards.
     */
    private var chatId = ""

    override fun getTheme(): Int {
        return R.style.AppNew_BottomSheetDialog
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED

        val layoutInflater = layoutInflater
        val binding = DialogChatEditVksLinkBinding.inflate(layoutInflater).also { _fragmentView = it }

        dialog.setContentView(binding.root)

        // A missing argument becomes "", and when chats has no chat for the id the dialog
        // dismisses itself and returns without wiring any button.
        chatId = arguments?.getString(ARG_CHAT_ID)?: ""
        val chat = chats.get(chatId) ?: run {
            dismiss()
            return dialog
        }

        // copy link click
        binding.copyLink.setOnClickOnceListener {
            // Copies whatever text setLink last put in the view, not the value stored on the chat.
            val link = binding.link.text.toString()

            context?.run {
                copyToClipboard(link, link)
            }
            this@ChatEditVksLinkDialog.showToast(getString(R.string.conferences_copied))
        }

        // share link click
        binding.shareLink.setOnClickOnceListener {
            val link = binding.link.text.toString()

            val intent = Intent(Intent.ACTION_SEND).apply {
                this.type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, link)
            }

            startActivity(Intent.createChooser(intent, resources.getString(R.string.action_share)))
        }

        // renew link click
        binding.renewLink.isVisible = chat.memberMe.let { it != null && it.chatRole != ChatMemberRole.MEMBER }
        binding.renewLink.setOnClickOnceListener {
            val ctx = context ?: return@setOnClickOnceListener
            // Asks for confirmation first, then passes the link currently on screen as oldLink, so
            // the success toast appears only when a shown link was replaced.
            AlertDialog.Builder(ctx).getLogged()
                .setTitle(R.string.chat_link_revoke)
                .setMessage(R.string.conferences_change_confirm)
                .setCancelable(true)
                .setNegativeButton(R.string.btn_cancel) { di, _ -> di.dismiss() }
                .setPositiveButton(R.string.chat_link_revoke_button) { _, _ -> renewVksLink(binding.link.text.toString()) }
                .createThemedYesNo()
                .show()
        }

        // The stored link is shown first; if it is null or empty a request starts at once, and
        // since oldLink is then empty no change toast follows.
        setLink(chat, chat.vksLink)
        if (chat.vksLink.isNullOrEmpty()) renewVksLink(chat.vksLink)

        return dialog
    }

    override fun onDestroyView() {
        _fragmentView = null
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Dismissing while a request is running would otherwise leave the shimmer animating.
        _fragmentView?.shimmer?.stopShimmerAnimation()
        super.onDismiss(dialog)
    }

    /**
     * Requests a new vks link for the chat
     */
    fun renewVksLink(oldLink: String?) {
        pendingRequest.launchOnMain {
            val binding = _fragmentView ?: return@launchOnMain

            // Disables all buttons and shows the stub with a shimmer while waiting; setLink undoes
            // each of these steps.
            binding.copyLink.enableView(false)
            binding.shareLink.enableView(false)
            binding.renewLink.enableView(false)
            binding.renewLink.enableViews(false)
            binding.link.text = null
            binding.linkStub.isVisible = true
            binding.shimmer.startShimmerAnimation()

            // Any throwable shows an error and dismisses the dialog, but the code below still runs
            // with a null link.
            val link = try {
                chatting.newVksLinkForChat(chatId)
            } catch (ex: Throwable) {
                showError(ex.uiString())
                dismiss()
                null
            }

            // dismiss if the chat is no longer stored
            val chat = chats.get(chatId) ?: this@ChatEditVksLinkDialog.dismiss()
                .run { return@launchOnMain }

            // show ok message if an existing link was replaced
            if (link != null && !oldLink.isNullOrEmpty()) {
                this@ChatEditVksLinkDialog.showToast(R.string.conferences_change_ok)
            }

            // After a failure the null link leaves the copy and share buttons disabled.
            setLink(chat, link)
         }
    }

    private fun setLink(chat: Chat, vksLink: String?) {
        val binding = _fragmentView ?: return

        // INVISIBLE hides the stub while keeping its layout space.
        binding.linkStub.visibility = View.INVISIBLE
        binding.shimmer.stopShimmerAnimation()

        // change buttons visibility
        val canRenewLink = chat.memberMe.let { it != null && it.chatRole != ChatMemberRole.MEMBER }
        binding.adminLabel.isVisible = canRenewLink

        // Only a null link disables copy and share; an empty string still enables them.
        binding.copyLink.enableView(vksLink != null)
        binding.shareLink.enableView(vksLink != null)
        binding.renewLink.enableView(canRenewLink)
        binding.renewLink.enableViews(canRenewLink)
        binding.link.text = vksLink
        binding.link.isSelected = true
    }

    private fun showError(text: String) {
        // Without an attached context, no alert is shown.
        ServiceAlertDialog.show(context ?: return, text)
    }

    companion object {

        /**
         * Key under which new_ stores the chat id for onCreateDialog to read.
         */
        private const val ARG_CHAT_ID = "arg1"

        /**
         * Create the vks link dialog
         * @param chatId current chat id
         */
        fun new_(chatId: String): DialogFragment {
            val fragment = ChatEditVksLinkDialog()
            // Reuses an existing arguments bundle, or creates and attaches a new one.
            val args = fragment.arguments ?: Bundle().also { fragment.arguments = it }

            args.putString(ARG_CHAT_ID, chatId)
            return fragment
        }
    }
}
