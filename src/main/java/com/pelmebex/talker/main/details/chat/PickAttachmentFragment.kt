/*
 * Shows a bottom sheet of attachment buttons for one chat and passes what the user picks to the
 * parent fragment. onCreateDialog finds the chat from the arguments set by new(). It shows only
 * the buttons the parent PickAttachmentDelegate supports and sizes the grid's columns to the
 * screen. Clicks go through requirePermission2, which shares one permission launcher and records
 * the pending action in requestPermissionCode so the callback can run that action again. Gallery,
 * file, place and fax results close the sheet and report to the delegate's onPicked. Camera and
 * video captures instead pass the parent FragmentWithResult to MediaPicker.
 */
package com.pelmebex.talker.main.details.chat

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.GridLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.SheetAttachmentsBinding
import com.pelmebex.talker.pick.FilePicker
import com.pelmebex.talker.pick.PickContactActivity
import com.pelmebex.talker.pick.PickContactDetailsActivity
import java.io.File
import ellevio.config
import ellevio.config.BuildType
import ellevio.geo.JsonPlace
import ellevio.geo.PlacePickActivity
import ellevio.messenger.Chat
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.MsgKind
import ellevio.messenger.Profile
import ellevio.messenger.VcardStorage
import ellevio.messenger.WebchatStorage
import ellevio.serialization.json
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.MediaPicker
import ellevio.utils.FragmentWithResult
import ellevio.utils.TAG
import ellevio.utils.createPhotoImageFile
import ellevio.utils.createThemedYesNo
import ellevio.utils.createVideoFile
import ellevio.utils.currentStackTrace
import ellevio.utils.dpToPx
import ellevio.utils.getAsFormattedPhone
import ellevio.utils.getAsNormalizedPhone
import ellevio.utils.getFileName
import ellevio.utils.getNameTag
import ellevio.utils.hasNoPermission
import ellevio.utils.isPhoneForSmsOrFax
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.showWhenResumed
import ellevio.utils.toArrayList
import ellevio.utils.toFileProviderUri
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class PickAttachmentFragment : BottomSheetDialogFragment() {

    /**
     * Both are resolved from Injekt when the fragment is built: vcardStorage supplies phones for
     * private chats, and profile decides whether the fax button shows.
     */
    private val vcardStorage: VcardStorage = Injekt.get()
    private val profile: Profile = Injekt.get()

    /**
     * Lists several phones for SMS or fax. It is shown through the sheet's childFragmentManager,
     * so parentFragment is the PickAttachmentFragment that receives the tapped phone.
     */
    class SelectPhoneDialog : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Without arguments an empty bundle is attached, so the kind lookup gets null and the
            // phone list falls back to empty.
            val args = arguments ?: Bundle().also { arguments = it }

            val context = requireContext()
            // newInstance stores the kind as its value string, and MsgKind.byOrdinal turns it back
            // into a kind.
            val kind = MsgKind.byOrdinal(args.getString(ARG_KIND))
            val title = when (kind) {
                MsgKind.SMS -> R.string.sms_dialog_title
                MsgKind.FAX -> R.string.attachments_fax
                else -> 0
            }
            // Raw phones are kept for reporting and formatted ones are shown; map keeps the order,
            // so index which points to the same phone in both.
            val phones = args.getStringArrayList(ARG_PHONES) ?: arrayListOf()
            val items = phones.map { it.getAsFormattedPhone() }.toTypedArray()

            return AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items) { dialog, which ->
                    (parentFragment as? PickAttachmentFragment)?.apply {
                        // If the parent is not a PickAttachmentFragment, nothing is reported, but
                        // the dialog still closes.
                        onSelectPhone(kind, phones[which])
                    }
                    dialog.dismiss()
                }
                .createThemedYesNo()
        }

        // The dialog never outlives a pause, so it is not shown again after the app goes to the
        // background; the user taps SMS or Fax again.
        override fun onPause() {
            dismiss()
            super.onPause()
        }

        companion object {
            private const val ARG_KIND = "kind"
            private const val ARG_PHONES = "phones"

            fun newInstance(kind: MsgKind, phones: List<String>): SelectPhoneDialog {
                val fragment = SelectPhoneDialog()
                fragment.arguments = Bundle().apply {
                    putString(ARG_KIND, kind.value)
                    putStringArrayList(ARG_PHONES, phones.toArrayList())
                }
                return fragment
            }
        }

    }

    /**
     * Set in onCreateDialog and cleared in onDestroyView, so code between those points can reach
     * the views, and later code finds null and does nothing.
     */
    private var binding: SheetAttachmentsBinding? = null

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /**
     * Expanding on start shows every button without the user having to drag the sheet up.
     */
    override fun onStart() {
        super.onStart()

        (dialog as? BottomSheetDialog)?.let {
            it.behavior?.apply {
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    override fun onCreateDialog(bundle: Bundle?): Dialog =
        super.onCreateDialog(bundle).also { dialog ->
            val view = requireActivity().layoutInflater.inflate(R.layout.sheet_attachments, null).also {
                binding = SheetAttachmentsBinding.bind(it)
            }

            // Reads the values stored by new(); with no arguments, getInt yields null and that
            // null goes to ChatType.byOrdinal as is.
            val chatType: ChatType = ChatType.byOrdinal(arguments?.getInt(ARG_CHAT_TYPE))
            val chatId: String = arguments?.getString(ARG_CHAT_ID).orEmpty()
            // Web chats are looked up in WebchatStorage and every other type in ChatStorage.
            val chat: Chat? = when (chatType) {
                ChatType.WEB_CHAT -> Injekt.get<WebchatStorage>()
                else -> Injekt.get<ChatStorage>()
            }.get(chatId)

            val delegate = (parentFragment as? PickAttachmentDelegate)
            // If the chat is unknown or the parent is not a delegate, no button is wired and the
            // column count stays as inflated.
            if (chat != null && delegate != null) {
                // A private chat takes its contact's vcard phones, and an external chat takes its
                // own number if that number qualifies. Other types get none, and an empty list
                // hides both the SMS and Fax buttons.
                val phones: List<String> =
                    when (chatType) {
                        ChatType.PRIVATE_CHAT -> vcardStorage.vcardOrNull(chatId)?.phonesForSmsOrFax()
                        ChatType.EXTERNAL_CHAT -> if (chat.number.isPhoneForSmsOrFax()) listOfNotNull(chat.number.getAsNormalizedPhone()) else null
                        else -> null
                    }.orEmpty()

                binding?.apply {
                    // Camera and video results go to the parent's FragmentWithResult, so the sheet
                    // closes once the permissions are held.
                    buttonCamera.apply {
                        isVisible = delegate.supportsMsgKind(MsgKind.IMAGE)
                        setOnClickOnceListener {
                            addImageFromCapture()
                        }
                    }
                    buttonGallery.apply {
                        isVisible = delegate.supportsMsgKind(MsgKind.IMAGE)
                        setOnClickOnceListener {
                            addAttachmentFromGallery()
                        }
                    }
                    buttonVideo.apply {
                        isVisible = delegate.supportsMsgKind(MsgKind.VIDEO)
                        setOnClickOnceListener {
                            addVideoFromCapture()
                        }
                    }
                    buttonLocation.apply {
                        isVisible = delegate.supportsMsgKind(MsgKind.GEO)
                        setOnClickOnceListener {
                            pickPlace()
                        }
                    }
                    buttonFile.apply {
                        isVisible = delegate.supportsMsgKind(MsgKind.FILE)
                        setOnClickOnceListener {
                            pickFile()
                        }
                    }
                    buttonContact.apply {
                        isVisible = delegate.supportsMsgKind(MsgKind.CONTACT)
                        setOnClickOnceListener {
                            // The sheet closes before the contact picker starts. The picker is
                            // started with plain startActivity, so no result comes back here.
                            this@PickAttachmentFragment.context?.also {
                                dismiss()
                                PickContactActivity.pickIntent(
                                    it,
                                    PickContactDetailsActivity.intent(it, chat),
                                ).also(::startActivity)
                            }
                        }
                    }
                    buttonPoll.apply {
                        isVisible = delegate.supportsMsgKind(MsgKind.POLL)
                        setOnClickOnceListener {
                            this@PickAttachmentFragment.context?.also {
                                dismiss()
                                // Like the contact button, this closes first and starts the poll
                                // screen for this chat id without expecting a result.
                                CreatePollActivity.intent(it, chat.chatId)
                                    .also(::startActivity)
                            }
                        }
                    }
                    buttonSms.apply {
                        isVisible = phones.isNotEmpty() && delegate.supportsMsgKind(MsgKind.SMS)
                        // The sheet closes once a phone is chosen: the choice dialog is its child.
                        setOnClickOnceListener {
                            pickPhone(MsgKind.SMS, phones)
                        }
                    }
                    buttonFax.apply {
                        // Fax needs four things: a phone, delegate support, the profile's faxSend
                        // permission and the server's useFax toggle.
                        isVisible =
                            phones.isNotEmpty() &&
                            delegate.supportsMsgKind(MsgKind.FAX) &&
                            profile.permissions.faxSend &&
                            config.serverToggles.useFax
                        setOnClickOnceListener {
                            pickPhone(MsgKind.FAX, phones)
                        }
                    }

                    // The padding is turned back into dp. For example, with 16dp padding,
                    // itemMinWidthDp = 60 + 16 + 16 + 12 = 104.
                    val marginEndPx = resources.getDimension(R.dimen.bottom_sheet_item_padding)
                    val marginEndDp: Int = (marginEndPx / resources.displayMetrics.density).toInt()
                    val columnMinWidthDp = 60
                    val itemMinWidthDp: Int = columnMinWidthDp + marginEndDp + marginEndDp + 12

                    // as many columns as fit the width (at least 2), capped by 4 and by the item count
                    binding?.grid?.apply {
                        // childCount includes hidden buttons. With screenWidthDp 360 and
                        // dpToPx(480) larger, 360 / 104 = 3, at least 2 gives 3, and with 8
                        // children at most 4 gives 3 columns.
                        columnCount = childCount
                            .coerceAtMost(4)
                            .coerceAtMost(
                                2.coerceAtLeast(minOf(dpToPx(480), resources.configuration.screenWidthDp) / itemMinWidthDp)
                            )
                    }
                }
            }

            dialog.setContentView(view)
        }

    /**
     * Repeats the column sizing from onCreateDialog with the new screen width.
     */
    override fun onConfigurationChanged(configuration: Configuration) {
        binding?.apply {
            for (i in 0 until grid.childCount) {
                val child = grid.getChildAt(i)
                val margin = child.layoutParams as ViewGroup.MarginLayoutParams
                // A new GridLayout.LayoutParams copies only the margins and drops the old row and
                // column specs, so the grid places the children again under the new column count.
                child.layoutParams = GridLayout.LayoutParams(margin)
            }

            val marginEndPx = resources.getDimension(R.dimen.bottom_sheet_item_padding)
            val marginEndDp: Int = (marginEndPx / resources.displayMetrics.density).toInt()
            val columnMinWidthDp = 60
            val itemMinWidthDp: Int = columnMinWidthDp + marginEndDp + marginEndDp + 12

            binding?.grid?.apply {
                columnCount = childCount
                    .coerceAtMost(4)
                    .coerceAtMost(
                        2.coerceAtLeast(minOf(dpToPx(480), resources.configuration.screenWidthDp) / itemMinWidthDp)
                    )
            }
        }
    }

    override fun getTheme(): Int = R.style.AppNew_BottomSheetDialog

    /**
     * A single launcher serves all permission requests; requestPermissionCode records which action
     * asked, and -1 means none.
     */
    private var startForPermissionResult: ActivityResultLauncher<Array<String>>? = null
    private var requestPermissionCode: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate, before the fragment starts, as the Activity Result API requires.
        startForPermissionResult = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { perms ->
            // Only the missing permissions are asked, so one left out of the answer was held already.
            val hasWrite = perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] != false
            val hasCamera = perms[Manifest.permission.CAMERA] != false

            // On a grant, the same entry method runs again; requirePermission2 now finds nothing
            // missing and goes on. The place picker runs whatever the answer, with the check
            // skipped so a denial does not ask again.
            when (requestPermissionCode) {
                PICK_IMAGE_PERMISSION_REQUEST -> if (hasWrite) addAttachmentFromGallery()
                IMAGE_CAPTURE_PERMISSION_REQUEST -> if (hasWrite && hasCamera) addImageFromCapture()
                VIDEO_CAPTURE_PERMISSION_REQUEST -> if (hasWrite && hasCamera) addVideoFromCapture()
                PICK_PLACE_PERMISSION_REQUEST -> pickPlace(skipPermission = true)
            }
        }
    }

    override fun onDestroy() {
        // Cleared so no pending request code or launcher is kept past destruction.
        requestPermissionCode = -1
        startForPermissionResult = null
        super.onDestroy()
    }

    /**
     * Returns true only when every listed permission is already held. Otherwise it requests just
     * the missing ones and returns false; the caller stops, and the result callback calls it again
     * later. Without a context it returns false and asks nothing.
     */
    private fun requirePermission2(permissions: List<String>, requestCode: Int): Boolean {
        val context = this.context ?: return false.also {
            val TAG = this@PickAttachmentFragment.javaClass.simpleName
            Log.w(TAG, "#hasPermission2 is not available: context == null")
        }
        val missing = permissions.filter { permission ->
            context.hasNoPermission(permission)
        }

        if (missing.isNotEmpty()) {
            // Must be set before launching, because the callback reads it to pick the action to
            // repeat.
            requestPermissionCode = requestCode
            if (startForPermissionResult == null) {
                Log.wtf("check", "использование hasPermission2 невозможно\n$currentStackTrace")
            }
            startForPermissionResult?.launch(missing.toTypedArray())
        }

        return missing.isEmpty()
    }

    private fun addImageFromCapture() {
        val perms = listOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )

        if (this.requirePermission2(perms, IMAGE_CAPTURE_PERMISSION_REQUEST)) {
            // Closed only now: while the permissions are asked, the sheet's launcher waits for the answer.
            dismiss()
            // The sheet is already closed, so if the parent is not a FragmentWithResult or file
            // creation fails, nothing more happens.
            val fragment = parentFragment as? FragmentWithResult ?: return
            val context = fragment.context ?: return
            createPhotoImageFile()?.let { imageFile ->
                val uri = imageFile.toFileProviderUri(context, imageFile.name)
                // The parent fragment receives the capture result under REQUEST_IMAGE_CAPTURE, and
                // imageFile is passed along with its content uri.
                MediaPicker.captureImageWithResult(fragment, REQUEST_IMAGE_CAPTURE, uri, imageFile)
            }
        }
    }

    private fun addVideoFromCapture() {
        val perms = listOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )

        if (this.requirePermission2(perms, VIDEO_CAPTURE_PERMISSION_REQUEST)) {
            // Closed only now: while the permissions are asked, the sheet's launcher waits for the answer.
            dismiss()
            val fragment = parentFragment as? FragmentWithResult ?: return
            val context = fragment.context ?: return
            createVideoFile()?.let { videoFile ->
                val uri = videoFile.toFileProviderUri(context, videoFile.name)
                // Same hand-off as the photo capture, under REQUEST_VIDEO_CAPTURE with the new
                // video file.
                MediaPicker.getVideoWithResult(fragment, REQUEST_VIDEO_CAPTURE, uri, videoFile)
            }
        }
    }

    /**
     * Built as a property initializer so it is registered when the fragment is constructed. It
     * allows up to 10 items and passes the returned uris to the delegate after closing the sheet.
     */
    private val mediaPicker = MediaPicker.pickMultipleFromGallery(
        this@PickAttachmentFragment,
        10,
    ) { uris ->
        dismiss()

        (parentFragment as? PickAttachmentDelegate)
            ?.onPicked
            ?.onSelectMedia(uris)
    }

    /**
     * The gallery asks only for the write permission; camera access is not needed here.
     */
    private fun addAttachmentFromGallery() {
        val perms = listOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        )

        if (this.requirePermission2(perms, PICK_IMAGE_PERMISSION_REQUEST)) {
            mediaPicker.launch(
                PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageAndVideo
                )
            )
        }
    }

    /**
     * Closes the sheet on any outcome; a cancelled or empty result reports nothing.
     */
    private val filePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        dismiss()

        if (res.resultCode == Activity.RESULT_OK && res.data != null) {
            // The file picker returns its choice as a path string in the "result_file_path" extra.
            val file = res.data?.extras?.getString("result_file_path")
            Log.p(TAG, "#ft sending file $file")
            if (file != null) {
                val uri = Uri.parse(file)
                // If the uri yields no display name, the last path part is used; for
                // "/storage/x/report.pdf" that is "report.pdf".
                val filename = uri.getFileName(requireContext()) ?: File(file).name
                (parentFragment as? PickAttachmentDelegate)
                    ?.onPicked
                    ?.onSelectFile(uri, filename)
            }
        }
    }

    private fun pickFile() {
        val activity = getActivity() ?: return
        filePicker.launch(FilePicker.intent(activity))
    }

    /**
     * Closes the sheet on any outcome. Only a "selected_place" extra that decodes to a non-null
     * JsonPlace is reported; JSON that fails to parse is logged and dropped.
     */
    private val placePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        dismiss()

        if (res.resultCode == Activity.RESULT_OK && res.data != null) {
            val geoString = res.data?.extras?.getString("selected_place")
            var geo = if (!geoString.isNullOrEmpty()) {
                try {
                    json.decodeFromString<JsonPlace?>(geoString)
                } catch (e: Exception) {
                    Log.w(JsonPlace::class.java.name, e)
                    BuildType.devFeatures.logs.showValidationExceptions
                    null
                }
            } else {
                null
            }
            if (geo != null) {
                (parentFragment as? PickAttachmentDelegate)
                    ?.onPicked
                    ?.onSelectGeo(geo)
            }
        }
    }

    /**
     * skipPermission is true only when called from the permission callback.
     */
    private fun pickPlace(skipPermission: Boolean = false) {
        val activity = getActivity() ?: return

        val perms = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        if (!skipPermission) {
            if (!this.requirePermission2(perms, PICK_PLACE_PERMISSION_REQUEST)) {
                return
            }
        }

        // A failed launch is logged instead of thrown, and the sheet then stays open.
        try {
            placePicker.launch(PlacePickActivity.intent(activity))
        } catch (e: Throwable) {
            Log.e(this::class.getNameTag(), e)
        }
    }

    /**
     * One phone needs no choice and is used at once; several open SelectPhoneDialog as a child
     * once the sheet is resumed.
     */
    private fun pickPhone(kind: MsgKind, phones: List<String>) {
        if (phones.isEmpty()) return
        if (phones.size == 1) {
            onSelectPhone(kind, phones[0])
            return
        }

        SelectPhoneDialog.newInstance(kind, phones).also {
            it.showWhenResumed(lifecycle, childFragmentManager, it.javaClass.name)
        }
    }

    /**
     * Public so SelectPhoneDialog can call it.
     */
    fun onSelectPhone(kind: MsgKind, phone: String) {
        when (kind) {
            // For fax the phone is reported first, then the fax file picker opens; other kinds
            // report the phone and close the sheet.
            MsgKind.FAX -> {
                (parentFragment as? PickAttachmentDelegate)
                    ?.onPicked
                    ?.onSelectPhone(kind, phone)

                pickFax()
            }

            else -> {
                (parentFragment as? PickAttachmentDelegate)
                    ?.onPicked
                    ?.onSelectPhone(kind, phone)

                dismiss()
            }
        }
    }

    /**
     * Closes the sheet first. The early returns for missing extras or a missing file skip
     * onCancelFax. Every other path reaches it, including after onSelectFax and when the picker is
     * cancelled.
     */
    private val faxPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        dismiss()

        if (res.resultCode == Activity.RESULT_OK && res.data != null) {
            val file = res.data?.extras?.getString("result_file_path")
            // Bundle.getInt and getLong return 0 for a missing key, so these returns fire only
            // when the extras bundle itself is absent.
            val faxScheduledMode = res.data?.extras?.getInt("result_schedule_mode") ?: return@registerForActivityResult
            val faxScheduledTime = res.data?.extras?.getLong("result_schedule_time") ?: return@registerForActivityResult

            // A positive mode is read as a string resource id; the text is used only in the log
            // line.
            val mode = if (faxScheduledMode > 0) {
                getString(faxScheduledMode)
            } else {
                ""
            }
            Log.p(TAG, "#ft sending fax: $file, mode: $mode, scheduledTime: ${Clock.formatDateTime(faxScheduledTime)}")
            if (file == null) return@registerForActivityResult
            val uri = Uri.parse(file)
            val filename = uri.getFileName(requireContext()) ?: File(file).name
            (parentFragment as? PickAttachmentDelegate)
                ?.onPicked
                ?.onSelectFax(faxScheduledMode, faxScheduledTime, uri, filename)
        }

        (parentFragment as? PickAttachmentDelegate)?.onPicked?.onCancelFax()
    }

    /**
     * Reached only from onSelectPhone for FAX, after the chosen phone has been reported.
     */
    private fun pickFax() {
        val activity = getActivity() ?: return
        faxPicker.launch(FilePicker.faxIntent(activity))
    }

    companion object {
        private const val ARG_CHAT_TYPE = "arg1"
        private const val ARG_CHAT_ID = "arg2"

        /**
         * The only builder that sets the arguments onCreateDialog reads: chatType as its Int value
         * and chatId as a string.
         */
        fun new(chatType: ChatType, chatId: String): PickAttachmentFragment =
            PickAttachmentFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CHAT_ID, chatId)
                    putInt(ARG_CHAT_TYPE, chatType.value)
                }
            }

        /**
         * Compared only with requestPermissionCode to choose which action to repeat after a grant.
         */
        private const val PICK_PLACE_PERMISSION_REQUEST = 3
        private const val PICK_IMAGE_PERMISSION_REQUEST = 5
        private const val IMAGE_CAPTURE_PERMISSION_REQUEST = 7
        private const val VIDEO_CAPTURE_PERMISSION_REQUEST = 8

        /**
         * Public so the parent can match capture results; these codes go to MediaPicker and never
         * meet the permission codes above.
         */
        const val REQUEST_IMAGE_CAPTURE = 8
        const val REQUEST_VIDEO_CAPTURE = 9
    }

}
