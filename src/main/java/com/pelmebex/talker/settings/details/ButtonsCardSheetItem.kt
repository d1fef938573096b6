/*
 * Builds a contact card's row of action buttons and routes taps to calling, video calling, e-mail
 * and chat or SMS flows. ButtonsCardSheetItem holds the contact data, and the adapter creates its
 * ViewHolder through a reflected constructor. onBindViewHolder then hands the item to the holder,
 * which enables, hides and wires the buttons. Each tap passes an action code (2, 3, 4 or 5) to
 * CardSheetAdapter.Listener, and onItemAction maps those same codes to flows. The call icon
 * follows ping quality from ConnectionQuality, subscribed only while the button is attached.
 * Choosing among several numbers, e-mails or message destinations goes through nested dialogs that
 * carry their input in fragment arguments.
 */
package com.pelmebex.talker.settings.details

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelmebex.talker.R
import com.pelmebex.talker.main.MainActivity
import com.pelmebex.talker.main.details.videocalls.VideoCallInChatDialog
import java.lang.reflect.Constructor
import ellevio.config
import ellevio.classes.ConnectionQuality
import ellevio.classes.ConnectionQuality.CallStat
import ellevio.classes.ConnectionQuality.PingStat
import ellevio.classes.ConnectionQuality.QualityKind.AVERAGE
import ellevio.classes.ConnectionQuality.QualityKind.BAD
import ellevio.classes.ConnectionQuality.QualityKind.EXCELLENT
import ellevio.classes.ConnectionQuality.QualityKind.GOOD
import ellevio.singletons.Metrica
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetItem
import ellevio.ui.dialogs.CallOptionsDialog
import ellevio.ui.elements.TwoStateImageButton
import ellevio.utils.FragmentWithResult
import ellevio.utils.createThemedYesNo
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.showWhenResumed
import ellevio.utils.supportsVideo
import ellevio.utils.toArrayList
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Immutable contact data for one button row. numbers feed the call button, mobilePhones feed SMS,
 * gsmPhones are extra call options, and canChat and hasChats decide whether the chat or SMS button
 * shows.
 */
class ButtonsCardSheetItem(
    val sheet: CardSheet,
    val account: String?,
    val canChat: Boolean,
    val hasChats: Boolean,
    val videoCallAvailable: Boolean,
    val numbers: List<NumberViewModel>,
    val mobilePhones: List<NumberViewModel>,
    val gsmPhones: List<NumberViewModel>,
    val emails: List<String>,
) : CardSheetItem {
    override var id = -1

    /**
     * Looked up by reflection as the constructor taking a single View, which matches
     * ViewHolder(view). Changing that constructor's parameters makes getDeclaredConstructor throw
     * NoSuchMethodException. The lookup runs on every access.
     */
    override val viewHolder: Constructor<out RecyclerView.ViewHolder> get() =
        ViewHolder::class.java.getDeclaredConstructor(View::class.java)

    /**
     * The layout id doubles as the view type, so items with different layouts get different view
     * types.
     */
    override val itemViewType get() = R.layout.view_cardsheet_buttons

    /**
     * Holders of any other class are ignored without error.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: CardSheetAdapter.Listener) {
        if (holder is ViewHolder) {
            holder.bind(sheet, this, listener)
        }
    }

    /**
     * Does nothing when the server toggle is off or account is null. The event is reported only
     * after a call is started. The cast throws ClassCastException if the FragmentWithResult is not
     * a Fragment.
     */
    private fun makeVideoCall(fragment: FragmentWithResult) {
        if (config.serverToggles.useVkCalls) {
            account?.let {
                VideoCallInChatDialog.makeCall(fragment as Fragment, it)
                Metrica.reportEvent(Metrica.Events.VCS_MAKE_FROM_PRIVATE_PROFILE)
            }
        }
    }

    // Actions: 2 - call, 3 - video call, 4 - e-mail, 5 - message or SMS
    fun onItemAction(fragment: FragmentWithResult, action: Int, chatIdForSms: (String) -> String?, callMetricaEvent: Metrica.Events? = null) {
        // Action codes other than 2 to 5 fall through with no effect.
        when (action) {
            2 -> if (numbers.isNotEmpty()) {
                // A single number skips the picker, and the GSM phone titles and numbers are
                // passed along as extra call options. The multi-number path below uses the
                // overload without them.
                if (numbers.size == 1) {
                    val recipient = numbers[0].number
                    CallOptionsDialog.call(fragment, recipient, gsmPhones.map { it.title }, gsmPhones.map { it.number }, Metrica.MetricaEvent.CONTACT)
                    callMetricaEvent?.let { Metrica.reportEvent(it) }
                } else {
                    // The local subclass captures fragment, numbers and callMetricaEvent. The
                    // index it receives matches numbers because the titles passed to configure
                    // come from the same list in the same order.
                    class SelectCallNumber : SelectItemDialog() {
                        override fun onAction(index: Int) {
                            CallOptionsDialog.call(fragment, numbers[index].number, Metrica.MetricaEvent.CONTACT)
                            callMetricaEvent?.let { Metrica.reportEvent(it) }
                        }
                    }
                    val dialog = SelectCallNumber().configure(fragment.getString(R.string.chat_make_call), numbers.map { it.title })
                    // The class name serves as the fragment tag.
                    dialog.showWhenResumed(fragment.lifecycle, fragment.childFragmentManager, dialog.javaClass.name)
                }
            }

            3 -> makeVideoCall(fragment)

            // Nothing happens when there are no e-mails or the fragment has no activity.
            4 -> if (emails.isNotEmpty()) {
                fragment.activity?.let { hostActivity ->
                    if (emails.size == 1) {
                        hostActivity.sendEmail(emails[0])
                    } else {
                        // As with calls, the picked index maps straight into emails, since emails
                        // itself is the item list.
                        class SelectEmail : SelectItemDialog() {
                            override fun onAction(index: Int) {
                                hostActivity.sendEmail(emails[index])
                            }
                        }
                        val dialog = SelectEmail().configure(hostActivity.getString(R.string.profile_email), emails)
                        dialog.showWhenResumed(fragment.lifecycle, fragment.childFragmentManager, dialog.javaClass.name)
                    }
                }
            }

            5 -> {
                // The three lists are parallel by index. For example, two mobile phones give
                // titles, numbers and chatIds of size 2 each, and a chatId entry may be null.
                val titles = ArrayList<String>()
                // This local numbers shadows the property, so within this branch it means the
                // mobile phone number strings.
                val numbers = ArrayList<String>()
                val chatIds = ArrayList<String?>()
                for (phone in mobilePhones) {
                    titles.add(phone.title)
                    numbers.add(phone.number)
                    chatIds.add(chatIdForSms(phone.number))
                }
                // The account is offered as a chat destination only when canChat is true.
                MessageDestinationDialog.select(fragment, if (canChat) account else null, titles, numbers, chatIds)
            }
        }
    }

    /**
     * Keeps the bound sheet, item and listener in mutable fields. Click handlers read those fields
     * at tap time, so rebinding the holder redirects taps to the new item.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view), CardSheetItem.ViewHolder {
        override var sheet: CardSheet? = null
        private var item: ButtonsCardSheetItem? = null
        private var listener: CardSheetAdapter.Listener? = null

        /**
         * Resolved once per holder from Injekt.
         */
        private val quality = Injekt.get<ConnectionQuality>()

        private val call: TwoStateImageButton = itemView.findViewById(R.id.call)
        private val videoCall: TwoStateImageButton = itemView.findViewById(R.id.videoCall)
        private val sms: TwoStateImageButton = itemView.findViewById(R.id.sms)
        private val message: TwoStateImageButton = itemView.findViewById(R.id.message)
        private val email: TwoStateImageButton = itemView.findViewById(R.id.email)

        /**
         * Only ping statistics update the view. Connection-state and per-call callbacks are left
         * empty.
         */
        private val qualityListener = object : ConnectionQuality.Listener {
            override fun onConnectionStateChanged(connected: Boolean) {
            }

            override fun onQualityUpdated(stat: PingStat) {
                updateQuality(stat)
            }

            override fun onQualityUpdated(callId: String, stat: CallStat) {
            }
        }

        fun bind(sheet: CardSheet, item: ButtonsCardSheetItem, listener: CardSheetAdapter.Listener) {
            this.sheet = sheet
            this.item = item
            this.listener = listener
            call.isEnabled = item.numbers.isNotEmpty()
            // Applies the most recent ping stat right away, or the plain call icon when none
            // exists yet.
            updateQuality(quality.getConnectionQuality().lastOrNull())

            val supportsVideo = supportsVideo()
            videoCall.run {
                isEnabled = supportsVideo && item.videoCallAvailable
                visibility = if (supportsVideo && item.videoCallAvailable) VISIBLE else GONE
            }
            sms.isEnabled = item.mobilePhones.isNotEmpty()
            message.isEnabled = item.canChat
            email.isEnabled = item.emails.isNotEmpty()

            // The message button shows when canChat is true, and the SMS button shows otherwise.
            // Exactly one of the two is visible at this point.
            sms.visibility = if (!item.canChat) VISIBLE else GONE
            message.visibility = if (!item.canChat) GONE else VISIBLE

            // Without chats, both buttons are hidden whatever canChat says.
            if (!item.hasChats) {
                sms.visibility = GONE
                message.visibility = GONE
            }
        }

        /**
         * Returns early before the first bind. Falls back to the plain call icon when the contact
         * has no numbers or no stat exists. For example, GOOD with one number gives the
         * good-quality icon.
         */
        private fun updateQuality(stat: PingStat?) {
            val item = item ?: return
            val resourceId = if (item.numbers.isEmpty() || stat == null) {
                R.drawable.contacts_profile_icon_call
            } else {
                when (stat.getQualityKind()) {
                    EXCELLENT -> R.drawable.icon_profile_quality_connection_excellent
                    GOOD -> R.drawable.icon_profile_quality_connection_good
                    AVERAGE -> R.drawable.icon_profile_quality_connection_average
                    BAD -> R.drawable.icon_profile_quality_connection_poor
                }
            }
            // Both states get the same drawable, so the icon does not change with enablement.
            call.activeDrawableResource = resourceId
            call.inactiveDrawableResource = resourceId
        }

        /**
         * Handlers report nothing until bind has set sheet and item. The codes 2, 3, 5 and 4 are
         * the ones onItemAction expects.
         */
        init {
            call.setOnClickOnceListener {
                val sheet = sheet
                val item = item
                if (sheet != null && item != null) listener?.onCardSheetItemClick(sheet, item, 2, it)
            }
            // Subscribes only while attached and refreshes immediately, because updates that
            // arrived while detached were missed.
            call.onAttach = {
                quality.addListener(qualityListener)
                updateQuality(quality.getConnectionQuality().lastOrNull())
            }
            // Unsubscribes on detach, so a recycled, off-screen holder gets no quality updates.
            call.onDetach = {
                quality.removeListener(qualityListener)
            }
            videoCall.setOnClickOnceListener {
                val sheet = sheet
                val item = item
                if (sheet != null && item != null) listener?.onCardSheetItemClick(sheet, item, 3, it)
            }
            sms.setOnClickOnceListener {
                val sheet = sheet
                val item = item
                if (sheet != null && item != null) listener?.onCardSheetItemClick(sheet, item, 5, it)
            }
            // SMS and message both send code 5. onItemAction then chooses the destination from
            // canChat and the phones.
            message.setOnClickOnceListener {
                val sheet = sheet
                val item = item
                if (sheet != null && item != null) listener?.onCardSheetItemClick(sheet, item, 5, it)
            }
            email.setOnClickOnceListener {
                val sheet = sheet
                val item = item
                if (sheet != null && item != null) listener?.onCardSheetItemClick(sheet, item, 4, it)
            }
        }
    }

    /**
     * A bottom sheet offering an optional in-app chat entry plus a list of phone numbers for SMS.
     * All input is read from arguments that the companion select writes.
     */
    class MessageDestinationDialog : BottomSheetDialogFragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // Without an attached activity, no view is created.
            val activity = activity ?: return null
            val view = inflater.inflate(R.layout.sheet_select_message_destination, container, false)
            val sendMessage = view.findViewById<TextView>(R.id.sendMessageButton)
            val sendMessageSeparator = view.findViewById<View>(R.id.sendMessageSeparator)
            val sendSmsList = view.findViewById<ListView>(R.id.sendSmsList)
            // Missing arguments are replaced by an empty bundle, so the account reads as null and
            // the lists read as empty.
            val arguments = arguments ?: Bundle().also { arguments = it }
            val account = arguments.getString(ARG_ACCOUNT, null)
            val phoneTitles = arguments.getStringArray(ARG_PHONE_TITLES) ?: emptyArray()
            val phoneNumbers = arguments.getStringArray(ARG_PHONE_NUMBERS) ?: emptyArray()
            val phoneChats = arguments.getStringArray(ARG_PHONE_CHATS) ?: emptyArray()
            // The chat entry and its separator are hidden together when the account is null or
            // blank.
            val visibility = if (account.isNullOrBlank()) GONE else VISIBLE
            sendMessage.visibility = visibility
            sendMessageSeparator.visibility = visibility
            sendMessage.setOnClickOnceListener {
                onSendMessage(account)
            }
            sendSmsList.adapter = ArrayAdapter(activity, R.layout.item_simple_text, phoneTitles)
            // The position indexes phoneChats and phoneNumbers as parallel arrays to phoneTitles.
            sendSmsList.setOnItemClickListener { _, _, position, _ ->
                onSendSms(phoneChats[position], phoneNumbers[position])
            }
            return view
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            BottomSheetDialog(requireContext(), R.style.AppNew_BottomSheetDialog)

        /**
         * Dismisses first, then stops if the fragment is detached or there is no account.
         */
        private fun onSendMessage(account: String?) {
            dismiss()
            val activity = activity ?: return
            if (account == null) return
            MainActivity.openChat(activity, account)
        }

        private fun onSendSms(chatId: String?, number: String) {
            dismiss()
            val activity = activity ?: return
            activity.openChatForSms(chatId, number)
        }

        companion object {
            private const val ARG_ACCOUNT = "arg1"
            private const val ARG_PHONE_TITLES = "arg2"
            private const val ARG_PHONE_NUMBERS = "arg3"
            private const val ARG_PHONE_CHATS = "arg4"

            /**
             * Skips the sheet when the choice is already determined. No account and exactly one
             * phone opens the SMS chat for that phone. No phones but an account opens the chat.
             * Every other combination, such as an account plus one phone, shows the sheet.
             */
            fun select(fragment: FragmentWithResult, account: String?, phoneTitles: List<String>, phoneNumbers: List<String>, phoneChats: List<String?>) {
                val activity = fragment.activity ?: return
                val noPhones = phoneNumbers.isEmpty()
                if (account == null && !noPhones && phoneNumbers.size == 1) {
                    activity.openChatForSms(phoneChats[0], phoneNumbers[0])
                } else if (noPhones && account != null) {
                    MainActivity.openChat(activity, account)
                } else {
                    MessageDestinationDialog().apply {
                        arguments = Bundle().apply {
                            putString(ARG_ACCOUNT, account)
                            putStringArray(ARG_PHONE_TITLES, phoneTitles.toTypedArray())
                            putStringArray(ARG_PHONE_NUMBERS, phoneNumbers.toTypedArray())
                            putStringArray(ARG_PHONE_CHATS, phoneChats.toTypedArray())
                        }
                    }.let { it.show(fragment.childFragmentManager, it.tag) }
                }
            }
        }
    }

    /**
     * Subclasses supply onAction. configure must be called before showing so that the title and
     * items are in the arguments.
     */
    abstract class SelectItemDialog : DialogFragment() {
        abstract fun onAction(index: Int)

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = arguments ?: Bundle().also { arguments = it }
            val context = requireContext()
            val title = args.getString(ARG_TITLE)
            // Missing items give an empty list. The array keeps the order passed to configure.
            val items = args.getStringArrayList(ARG_ITEMS)?.toTypedArray<CharSequence?>() ?: emptyArray()
            // The dialog closes before onAction runs, and i is the tapped position in items.
            return AlertDialog.Builder(context).setTitle(title).setItems(items) { dialog, i ->
                dialog.dismiss()
                onAction(i)
            }.createThemedYesNo()
        }

        /**
         * The dialog is dismissed whenever it pauses, so it does not reappear after the host is
         * paused.
         */
        override fun onPause() {
            dismiss()
            super.onPause()
        }

        /**
         * Returns the same instance so creation and configuration can be chained.
         */
        fun configure(title: String, items: List<String>): SelectItemDialog = apply {
            arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putStringArrayList(ARG_ITEMS, items.toArrayList())
            }
        }

        companion object {
            private const val ARG_TITLE = "title"
            private const val ARG_ITEMS = "items"
        }
    }
}
