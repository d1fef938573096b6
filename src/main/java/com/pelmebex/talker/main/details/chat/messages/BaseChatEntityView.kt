/*
 * Base RecyclerView holder for chat list entries that adds a row of "read by" avatars. bindReadBy
 * turns chat members into a list sorted by name, binds up to three reusable avatar views through
 * the adapter's avatar manager and sets a "+N" overflow label. unbindReadBy releases those
 * bindings and clears the state. Subclasses override bind and unbind, and the base unbind releases
 * read-by state only when the holder is being recycled.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import ellevio.settings
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.ChatMember
import ellevio.messenger.FullName
import ellevio.messenger.Message
import ellevio.ui.avatar.MaterialAvatarView
import ellevio.utils.dpToPx

abstract class BaseChatEntityView<Entity>(
    itemView: View,
    val adapter: MessagesAdapter
) : RecyclerView.ViewHolder(itemView) {
    /**
     * State from the last bindReadBy call: readBy and readByMessageId let a repeat call for the
     * same message and the same readers return early without rebinding avatars.
     */
    var readBy: List<ReadByMember>? = null
    var readByText: String = ""
    var readByAvatars: List<MaterialAvatarView>? = null
    var readByAvatarBingings: List<Long>? = null
    var readByMessageId: Long = 0

    open fun bind(item: Entity, position: Int) {
    }

    /**
     * With recycle false, the read-by avatar bindings stay in place.
     */
    open fun unbind(recycle: Boolean) {

        if (recycle) {
            unbindReadBy()
        }

    }

    fun unbindReadBy() {
        readBy = null
        readByText = ""
        // The field is cleared before the captured ids are unbound, so the holder holds no binding
        // ids once the loop runs.
        readByAvatarBingings?.let { bindings ->
            readByAvatarBingings = null
            bindings.forEach { adapter.avatars.unbindAvatar(it) }
        }
    }

    /**
     * Creates three 16dp avatar views that are not added to any parent here, so they are measured
     * and laid out by hand to get their size.
     */
    private fun initAvatars(): List<MaterialAvatarView> {
        val sizePx = dpToPx(16f).toInt()
        val sizeSpec = View.MeasureSpec.makeMeasureSpec(sizePx, View.MeasureSpec.EXACTLY)
        return (1..3).map {
            MaterialAvatarView(itemView.context).apply {
                measure(sizeSpec, sizeSpec)
                layout(0, 0, sizePx, sizePx)
            }
        }
    }

    fun bindReadBy(item: Message, members: List<ChatMember>) {


        val nameOrder = settings.sortByFirstName
        val readBy = members.map {
            val vcard = adapter.vcardByAccount(it.account)
            ReadByMember(
                it.account,
                vcard?.displayName ?: FullName.UNKNOWN,
                vcard?.avatarUri ?: ""
            )
        }.sortedWith(Comparator { lhs: ReadByMember, rhs: ReadByMember ->
            lhs.name.compareTo(rhs.name, nameOrder)
        })

        if (this.readBy == readBy && readByMessageId == item.sid) {
            return
        }

        unbindReadBy()

        this.readBy = readBy
        readByMessageId = item.sid ?: 0

        // An empty reader list still replaces the earlier state, so no avatars stay bound from a
        // previous message.
        if (!readBy.isNotEmpty()) {
            return
        }

        val avatars = readByAvatars ?: initAvatars().also { readByAvatars = it }
        var visibleCount = avatars.size
        // Example: five readers with three avatars give visibleCount 3 and readByText "+2", while
        // two readers give visibleCount 2 and an empty label.
        visibleCount = visibleCount.coerceAtMost(readBy.size)

        readByAvatarBingings = List(visibleCount) { position ->
            val member = readBy[position]
            adapter.avatars.bindAvatarToView(
                member.account,
                AvatarType.CONTACT,
                AvatarSize.CHAT_LIST,
                avatars[position],
                member.avatarUri,
                member.name
            )
        }

        readByText = when {
            readBy.size > visibleCount -> "+${readBy.size - visibleCount}"
            else -> ""
        }
    }
}
