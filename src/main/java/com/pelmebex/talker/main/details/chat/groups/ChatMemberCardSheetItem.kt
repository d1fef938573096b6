/*
 * Shows one chat member as a card-sheet row with a name, an optional subtitle, an optional right
 * icon, and on the left either a fixed drawable or an avatar loaded through Avatars. The adapter
 * calls onBindViewHolder, which passes the sheet, the item and the listener to ViewHolder.bind.
 * bind drops any earlier avatar binding before it stores the new state, so a recycled view never
 * keeps an old member's image. Both click handlers are set once in init and read whatever item and
 * sheet were bound last.
 */
package com.pelmebex.talker.main.details.chat.groups

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R

import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.FullName
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetItem
import ellevio.ui.avatar.MaterialAvatarView
import ellevio.utils.setOnClickOnce

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ChatMemberCardSheetItem(
    val sheet: CardSheet,
    val account: String?,
    val clickable: Boolean,
    val name: FullName,
    val subtitle: String?,
    val avatarType: AvatarType,
    val avatar: String?,
    @DrawableRes val leftIcon: Int?,
    @DrawableRes val rightIcon: Int?
) : CardSheetItem {

    /**
     * Every instance reports the same id, -1, so the id cannot tell one member row from another.
     */
    override val id get() = -1

    /**
     * getDeclaredConstructor throws NoSuchMethodException if ViewHolder stops having a constructor
     * that takes exactly one View.
     */
    override val viewHolder get() = ViewHolder::class.java.getDeclaredConstructor(View::class.java)

    /**
     * A holder of any other type is ignored and nothing is bound.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, listener: CardSheetAdapter.Listener) {
        (viewHolder as? ViewHolder)?.bind(sheet, this, listener)
    }

    /**
     * The row's layout resource id also serves as its view type.
     */
    override val itemViewType get() = R.layout.item_cardsheet_chat_member

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view), CardSheetItem.ViewHolder {


        private var item: ChatMemberCardSheetItem? = null
        private var listener: CardSheetAdapter.Listener? = null
        override var sheet: CardSheet? = null

        /**
         * -1L means no avatar binding is active; unbindAvatar resets the field to this value.
         */
        private var avatarBinding = -1L

        private val avatar = view.findViewById<MaterialAvatarView>(R.id.avatar)
        private val name = view.findViewById<TextView>(R.id.name)
        private val subtitle = view.findViewById<TextView>(R.id.subtitle)
        private val rightIcon = view.findViewById<ImageView>(R.id.rightIcon)

        private val avatars: Avatars = Injekt.get()

        init {
            rightIcon.setOnClickOnce {
                // Clicks that arrive before the first bind are dropped.
                val item = item ?: return@setOnClickOnce
                val sheet = sheet ?: return@setOnClickOnce

                if (item.rightIcon != null) {
                    listener?.onCardSheetItemClick(sheet, item, item.rightIcon, it)
                }
            }
            view.setOnClickOnce {
                val item = item ?: return@setOnClickOnce
                val sheet = sheet ?: return@setOnClickOnce

                if (item.clickable) {
                    // A row without a left icon reports 0 as its icon id. A row with clickable set
                    // to false ignores taps on its body.
                    listener?.onCardSheetItemClick(sheet, item, item.leftIcon ?: 0, it)
                }
            }
        }

        fun bind(sheet: CardSheet, item: ChatMemberCardSheetItem, listener: CardSheetAdapter.Listener) {
            val context = itemView.context

            // This runs before the new state is stored, so the previous binding cannot keep
            // drawing into this reused view.
            unbindAvatar()

            this.sheet = sheet
            this.item = item
            this.listener = listener

            val leftIcon = item.leftIcon
            // A left icon takes precedence over the avatar, and in that case no avatar binding is
            // made.
            if (leftIcon != null) {
                avatar.setImageDrawable(ContextCompat.getDrawable(context, leftIcon))
            } else {
                bindAvatar()
            }

            name.text = item.name.toString()
            subtitle.text = item.subtitle
            // Only a null subtitle hides the line. An empty string keeps it visible.
            subtitle.isGone = item.subtitle == null

            val rightIconDrawable = item.rightIcon?.let { i -> ContextCompat.getDrawable(context, i) }
            rightIcon.setImageDrawable(rightIconDrawable)
            rightIcon.isGone = rightIconDrawable == null
        }

        private fun bindAvatar() {
            val item = item ?: return

            // An avatar is bound only when both account and avatar are set. Otherwise the view
            // stays blank, as unbindAvatar left it.
            if (avatarBinding == -1L && item.account != null && item.avatar != null) {
                avatarBinding = avatars.bindAvatarToView(item.account, item.avatarType, AvatarSize.ROSTER_LIST, avatar, item.avatar, item.name)
            }
        }

        private fun unbindAvatar() {
            if (avatarBinding != -1L) {
                avatars.unbindAvatar(avatarBinding)
                avatarBinding = -1L
            }
            // Clearing image and background keeps the previous member's avatar or left icon from
            // showing on a recycled view.
            avatar.setImageDrawable(null)
            avatar.background = null
        }

    }
}
