/*
 * Shows a group member as a card sheet row with an avatar and full name, and opens that contact's
 * details dialog on tap. Each bind releases the avatar binding held through the Avatars service
 * before binding the new account, so a recycled holder keeps at most one. The adapter listener is
 * not used, and the tap goes straight to DetailsDialogActivity.
 */
package ellevio.ui.adapters

import android.os.SystemClock
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.DetailsDialogActivity
import com.pelmebex.talker.main.DialogItem
import com.pelmebex.talker.main.details.contact.RosterContactViewFragment

import java.lang.reflect.Constructor

import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.FullName
import ellevio.ui.avatar.MaterialAvatarView
import ellevio.utils.ONCE_CLICK_SHORT_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class MemberCardSheetItem(
    val account: String,
    val name: FullName,
    val avatar: String
) : CardSheetItem {

    /**
     * Always -1, because this item has no settable id.
     */
    override val id: Int = -1
    override val viewHolder: Constructor<out RecyclerView.ViewHolder>
        get() = ViewHolder::class.java.getDeclaredConstructor(View::class.java)
    override val itemViewType: Int
        get() = R.layout.item_cardsheet_member

    /**
     * The listener is ignored; only the item reaches the holder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: CardSheetAdapter.Listener) {
        (holder as? ViewHolder)?.bind(this@MemberCardSheetItem)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var item: MemberCardSheetItem? = null
        private val avatar: MaterialAvatarView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)
        /**
         * Handle returned by bindAvatarToView, where -1 means nothing is bound.
         */
        private var avatarBinding: Long = -1L

        init {
            itemView.setOnClickListener {
                // Ignore any click within the short click timeout
                setOnClickOnceListener_lastView = 0
                if (SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_SHORT_TIMEOUT) {
                    return@setOnClickListener
                }
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                item?.let {
                    // Opens the roster contact details for the bound account; an unbound holder
                    // does nothing.
                    val bundle = RosterContactViewFragment.newBundle(it.account, null)
                    DetailsDialogActivity.show(itemView, DialogItem.ROSTER_CONTACT, bundle)
                }
            }
        }

        /**
         * Resolved from Injekt when the holder is constructed.
         */
        private val avatars: Avatars = Injekt.get()

        fun bind(item: MemberCardSheetItem) {
            unbindAvatar()
            this.item = item
            name.text = item.name.toString()
            bindAvatar()
        }

        private fun bindAvatar() {
            // Does nothing while a binding is held, so a second call without an unbind creates no
            // extra binding.
            if (avatarBinding == -1L && item != null) {
                avatarBinding = avatars.bindAvatarToView(
                    item!!.account,
                    AvatarType.CONTACT,
                    AvatarSize.ROSTER_LIST,
                    avatar,
                    item!!.avatar,
                    item!!.name
                )
            }
        }

        private fun unbindAvatar() {
            if (avatarBinding != -1L) {
                avatars.unbindAvatar(avatarBinding)
                avatarBinding = -1L
            }
            // Cleared even when nothing was bound, so the previous member's image and background
            // never show under the new one.
            avatar.setImageDrawable(null)
            avatar.background = null
        }
    }
}
