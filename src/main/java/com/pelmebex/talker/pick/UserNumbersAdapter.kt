/*
 * Turns the account vcard's telephony numbers into a flat, typed list for a RecyclerView. Numbers
 * are sorted by `order`, and only those with status "on" are kept. They are split into SIP and
 * phone groups, with SIP entries first, then a delimiter row, then phone numbers. Each entry's
 * `viewId` is also its view type, which picks one of three holders. Tapping a SIP or phone row
 * reports its raw number through `Listener`.
 */
package com.pelmebex.talker.pick

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import ellevio.api.mySipAccount
import ellevio.messenger.Vcard
import ellevio.ui.avatar.MaterialAvatar
import ellevio.ui.avatar.MaterialAvatarDrawable
import ellevio.ui.avatar.MaterialAvatarView
import ellevio.utils.getAsFormattedPhone
import ellevio.utils.isSipNumber
import ellevio.utils.removeSipTelPrefix
import ellevio.utils.setOnClickOnceListener

class UserNumbersAdapter(vcard: Vcard, val listener: Listener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_SIP = 1
        private const val VIEW_PHONE = 2
        private const val VIEW_DELIMITER = 3
    }

    interface Listener {
        fun onSelect(number: String)
    }

    /**
     * `viewId` is one of the `VIEW_*` constants. Delimiter entries carry an empty number.
     */
    class UserNumber(val number: String, val viewId: Int)

    /**
     * Built once in `init` and never changed afterwards. The picking activity reads it to
     * auto-select when there is only a single entry.
     */
    val items: List<UserNumber>

    init {
        val result = mutableListOf<UserNumber>()
        /**
         * When the vcard has no numbers, `items` stays empty, and not even the user's own SIP
         * account is listed.
         */
        val numbers = vcard.mangoInfo?.telephony?.numbers
        if (numbers != null && numbers.isNotEmpty()) {
            // Sorts ascending by `order`, with null orders after all set ones. For example, orders
            // 2, null, 1 become 1, 2, null. Equal orders, including two nulls, compare as 0 and
            // keep their relative position because the sort is stable.
            numbers.sortWith { a, b ->
                val ao = a.order
                val bo = b.order
                when {
                    ao == bo -> 0
                    ao == null -> 1
                    bo == null -> -1
                    else -> ao.compareTo(bo)
                }
            }
            // `mutableSetOf` keeps insertion order and drops duplicates. Seeding it with
            // `mySipAccount` makes the user's own account always the first SIP entry, and a later
            // copy of it in the vcard is not listed twice.
            val sipNumbers = mutableSetOf(mySipAccount)
            val phoneNumbers = mutableSetOf<String>()

            for (number in numbers) {
                // Only numbers whose status is exactly "on" are offered.
                if (number.status == "on") {
                    // A null number becomes empty and is then skipped by the blank check.
                    val params = (number.number ?: "").removeSipTelPrefix()
                    if (params.isNotBlank()) {
                        if (params.isSipNumber()) {
                            sipNumbers.add(params)
                        } else {
                            phoneNumbers.add(params)
                        }
                    }
                }
            }

            for (sipNumber in sipNumbers) {
                result.add(UserNumber(sipNumber, VIEW_SIP))
            }

            // Always added after the SIP group. It is removed just below if no phone number
            // follows it.
            result.add(UserNumber("", VIEW_DELIMITER))

            for (phone in phoneNumbers) {
                result.add(UserNumber(phone, VIEW_PHONE))
            }

            // No trailing delimiter when there are no phone numbers
            val lastItem = result.last()
            // `result` is never empty here because the delimiter was just added, so `last()`
            // cannot throw.
            if (lastItem.viewId == VIEW_DELIMITER) {
                result.removeAt(result.lastIndex)
            }
        }
        items = result
    }

    override fun getItemCount(): Int = items.size

    /**
     * Returning the stored `viewId` is what routes each position to the matching holder in
     * `onCreateViewHolder`.
     */
    override fun getItemViewType(position: Int): Int = items[position].viewId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_SIP -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_user_number_sip, parent, false)
                SipViewHolder(view)
            }
            VIEW_PHONE -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_user_number_phone, parent, false)
                PhoneViewHolder(view)
            }
            VIEW_DELIMITER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_user_number_delimiter, parent, false)
                DelimiterViewHolder(view)
            }
            else -> throw IllegalStateException()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SipViewHolder -> holder.bind(items[position])
            is PhoneViewHolder -> holder.bind(items[position])
            is DelimiterViewHolder -> { }
            else -> { }
        }
    }

    inner class SipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val icon = itemView.findViewById<MaterialAvatarView>(R.id.icon)
        private val description = itemView.findViewById<TextView>(R.id.description)

        /**
         * Rewritten on each bind. The click listener is attached only once in `init`, so it reads
         * this field to report the number of the row the holder currently shows after recycling.
         */
        var number = ""

        init {
            itemView.setOnClickOnceListener {
                listener.onSelect(number)
            }
        }

        fun bind(value: UserNumber) {
            number = value.number

            // The user's own account shows a fixed label instead of its raw address.
            if (number == mySipAccount) {
                description.setText(R.string.flip_my_sip)
            } else {
                description.text = number
            }

            val backgroundDrawable = MaterialAvatar.colorForAccount(number)
            val iconDrawable = ContextCompat.getDrawable(itemView.context, R.drawable.call_flip_device)
            val drawable = MaterialAvatarDrawable(null, iconDrawable, backgroundDrawable, 0, MaterialAvatar.DEFAULT_LETTER_FONT, 0f, true)
            drawable.noScaleIconDrawable = true

            icon.configureDefaultAvatar(drawable)
        }
    }

    inner class PhoneViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val icon = itemView.findViewById<MaterialAvatarView>(R.id.icon)
        private val title = itemView.findViewById<TextView>(R.id.title)

        var number = ""

        init {
            itemView.setOnClickOnceListener {
                listener.onSelect(number)
            }
        }

        fun bind(value: UserNumber) {
            number = value.number

            // Formatting affects only the displayed text. The unformatted number is what
            // `onSelect` receives.
            title.text = number.getAsFormattedPhone()

            val backgroundDrawable = MaterialAvatar.colorForAccount(number)
            val iconDrawable = ContextCompat.getDrawable(itemView.context, R.drawable.call_flip_mobile)
            val drawable = MaterialAvatarDrawable(null, iconDrawable, backgroundDrawable, 0, MaterialAvatar.DEFAULT_LETTER_FONT, 0f, true)
            drawable.noScaleIconDrawable = true

            icon.configureDefaultAvatar(drawable)
        }
    }

    /**
     * Has no `bind`; `onBindViewHolder` leaves it untouched.
     */
    inner class DelimiterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
