/*
 * Shows a profile header card in a card sheet: the name, an optional description and an avatar,
 * plus a lock icon and status badge when the item is a RoomNameCardSheetItem. The adapter gets
 * ViewHolder through its single-View constructor and then calls onBindViewHolder, which passes the
 * sheet, the item and defaultAvatarId to ViewHolder.bind. bind stores the item for the listeners
 * that init attaches once, and rebinds the avatar after releasing any earlier binding. Tapping the
 * avatar goes to a Listener on the hosting fragment or activity if there is one, or else opens an
 * image viewer. A long press on the names block or the avatar offers to copy the name.
 */
package com.pelmebex.talker.settings.details

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.fragment.app.findFragment
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.media.ImageViewer
import ellevio.config.BuildType
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.FullName
import ellevio.singletons.Log
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetItem
import ellevio.ui.avatar.MaterialAvatarView
import ellevio.ui.helpers.toDrawable
import ellevio.utils.copyToClipboard
import ellevio.utils.getFragmentActivity
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

open class NameCardSheetItem(
    val sheet: CardSheet,
    val account: String,
    val avatarType: AvatarType,
    val name: FullName,
    val description: String,
    val avatar: String
) : CardSheetItem {
    interface Listener {
        fun onAvatarClick()
    }

    /**
     * Subclasses may override this; the base value -1 is passed unchanged to
     * Avatars.bindAvatarToView.
     */
    open val defaultAvatarId
        get() = -1

    /**
     * ViewHolder must keep a constructor taking exactly one View, or getDeclaredConstructor throws
     * NoSuchMethodException.
     */
    override val viewHolder get() = ViewHolder::class.java.getDeclaredConstructor(View::class.java)

    /**
     * Holders of any other type are ignored and nothing is bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: CardSheetAdapter.Listener) {
        (holder as? ViewHolder)?.bind(sheet, this, defaultAvatarId)
    }

    override var id: Int = -1

    /**
     * The layout id doubles as the view type, so items using this layout share holders.
     */
    override val itemViewType: Int
        get() = R.layout.view_cardsheet_name

    class ViewHolder(view: View)
        : RecyclerView.ViewHolder(view), CardSheetItem.ViewHolder {

        override var sheet: CardSheet? = null

        private var item: NameCardSheetItem? = null

        private val names: LinearLayout = itemView.findViewById(R.id.names)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val description: TextView = itemView.findViewById(R.id.description)
        private val avatar: MaterialAvatarView = itemView.findViewById(R.id.avatar)
        /**
         * -1L marks that no avatar binding is active, and unbindAvatar relies on it.
         */
        private var avatarBinding: Long = -1L
        private val lockedImage: ImageView = itemView.findViewById(R.id.locked_image)
        private val avatars: Avatars = Injekt.get()

        init {
            val holder = this
            // The listeners read holder.item when clicked, so they act on whichever item was bound
            // last; before the first bind they do nothing.
            avatar.setOnClickListener { _ ->
                holder.item?.let { item ->
                    val context = holder.avatar.context
                    val activity = getFragmentActivity(context)
                    if (activity is AppCompatActivity) {
                        // findFragment throws when the view is not inside a fragment; that case
                        // becomes null, so only the activity is checked as a Listener.
                        val fragment = try {
                            holder.avatar.findFragment<Fragment>()
                        } catch (e: Exception) {
                            Log.w(Fragment::class.java.name, e)
                            if (BuildType.devFeatures.logs.showValidationExceptions) {
                            }
                            null
                        }
                        (fragment as? Listener ?: activity as? Listener)?.let { listener ->
                            listener.onAvatarClick()
                            // A Listener takes precedence over the viewer, and the fragment is
                            // checked before the activity.
                            return@setOnClickListener
                        }
                        val avatar = item.avatar
                        if (avatar.isEmpty()) return@setOnClickListener
                        // The viewer opens only once a drawable has been set on the avatar view.
                        if (holder.avatar.drawable != null) {
                            ImageViewer.show(activity, holder.avatar, item.name.toString(), avatar)
                        }
                    }
                }
            }
            // The names block and the avatar share this listener, which returns true so the long
            // press is consumed even when no item is bound.
            val onLongClickListener = { view: View ->
                holder.item?.let {
                    val name = it.name.toString()
                    val contextMenu = PopupMenu(view.context, view)
                    contextMenu.menu.add(R.string.btn_copy)
                    // The menu has one entry, so any selection copies the name taken when the long
                    // press happened.
                    contextMenu.setOnMenuItemClickListener {
                        view.context.copyToClipboard(name, name)
                        true
                    }
                    contextMenu.show()
                }
                true
            }
            names.setOnLongClickListener(onLongClickListener)
            avatar.setOnLongClickListener(onLongClickListener)
        }

        /**
         * Runs on every rebind and sets visibility explicitly, because recycled holders keep their
         * previous state; lockedImage is updated only for RoomNameCardSheetItem.
         */
        fun bind(sheet: CardSheet, item: NameCardSheetItem, defaultAvatarId: Int) {
            this.sheet = sheet
            this.item = item
            name.text = item.name.toString()
            description.text = item.description
            name.visibility = View.VISIBLE
            // An empty description is collapsed with GONE instead of leaving a blank row.
            description.visibility = if (item.description.isNotEmpty()) View.VISIBLE else View.GONE
            if (item is RoomNameCardSheetItem) {
                lockedImage.visibility = if (item.secure) View.VISIBLE else View.GONE
            }
            bindAvatar(defaultAvatarId)
        }

        private fun bindAvatar(defaultAvatarId: Int) {
            // The previous binding is released first, so a recycled holder does not keep two live
            // bindings.
            unbindAvatar()
            item?.let {
                // The returned handle is kept for unbindAvatar; WEBCHAT avatars get
                // FullName.NONAME instead of the item's name.
                avatarBinding = avatars.bindAvatarToView(
                    it.account,
                    it.avatarType,
                    AvatarSize.CHAT,
                    avatar,
                    it.avatar,
                    if (it.avatarType == AvatarType.WEBCHAT) FullName.NONAME else it.name,
                    defaultAvatarId
                )
                // Only room items set the status badge; for other items statusImage keeps whatever
                // it already had.
                if (it is RoomNameCardSheetItem) {
                    avatar.statusImage = it.status.toDrawable()
                }
            }
        }

        private fun unbindAvatar() {
            // Resetting to -1L makes repeated calls harmless, so the same handle is never unbound
            // twice.
            if (avatarBinding != -1L) {
                avatars.unbindAvatar(avatarBinding)
                avatarBinding = -1L
            }
        }
    }
}
