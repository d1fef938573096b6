/*
 * Shows the header card of a call details sheet: the contact name, optional company and
 * description lines, and an avatar with a lock badge. The item gives the card-sheet adapter the
 * layout id and the holder's View constructor, and onBindViewHolder passes the sheet, the item and
 * the listener to bind. The holder's click handlers read those same stored values later. The
 * avatar is bound through the sheet adapter's avatars service, and the returned handle is kept so
 * that the next bind releases it first. A long press offers to copy the number, and taps are
 * debounced through shared last-click globals before they reach the listener.
 */
package com.pelmebex.talker.main.details.call

import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import java.lang.reflect.Constructor
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.FullName
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetItem
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.copyToClipboard
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import ellevio.utils.toColoredText

class CallDetailsHeaderItem(
	val sheet: CardSheet,
	val account: String,
	val number: String,
	val contactName: FullName,
	val description: String?,
	val avatarType: AvatarType,
	val avatarAccount: String,
	val avatarUri: String,
	val locked: Boolean,
	val foundInYellowPages: Boolean
) : CardSheetItem
{
	override var id: Int = -1
	
	// Returns the ViewHolder constructor that takes a single View, looked up by reflection on
	// every access.
	override val viewHolder: Constructor<out RecyclerView.ViewHolder> get() =
		ViewHolder::class.java.getDeclaredConstructor(View::class.java)
	// The layout resource id also serves as the view type, so items that share this layout share
	// holders.
	open override val itemViewType: Int get() = R.layout.view_call_details_header
	
	// Does nothing if the holder is not this item's ViewHolder type.
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: CardSheetAdapter.Listener)
	{
		(holder as? ViewHolder)?.bind(sheet, this, listener)
	}
	
	class ViewHolder(view: View) : RecyclerView.ViewHolder(view), CardSheetItem.ViewHolder
	{
		override var sheet: CardSheet? = null
		private var item: CallDetailsHeaderItem? = null
		private var listener: CardSheetAdapter.Listener? = null
		
		private val avatar: ImageView = view.findViewById(R.id.item_avatar)
		private val lockedImage: ImageView = view.findViewById(R.id.locked_image)
		private val name: TextView = view.findViewById(R.id.name)
		private val companyName: TextView = view.findViewById(R.id.company_name)
		private val description: TextView = view.findViewById(R.id.description)

		// Handle returned by bindAvatarToView; -1 means no avatar is bound.
		private var avatarBinding: Long = -1L
		
		init
		{
			// The first menu entry is disabled and shows the number in the accent color as a
			// title; only the second entry copies the number.
			view.setOnLongClickListener {
				val item = item
				if (item != null)
					item.number?.also { number ->
						// Show popup menu
						val greenColor = ContextCompat.getColor(it.context, R.color.accent)
						
						val popupMenu = PopupMenu(it.context, it)
						popupMenu.menu
							.add(number.toColoredText(greenColor))
							.setEnabled(false)
						popupMenu.menu
							.add(R.string.btn_copy)
						popupMenu.setOnMenuItemClickListener { menuItem ->
							val context = it.context
							context.copyToClipboard(number, number)
							true
						}
						popupMenu.show()
					}
				
				// Returning true consumes the long press even when no item is bound.
				true
			}
			
			view.setOnClickListener { clickedView ->
				// Ignore repeated clicks on the same view within the timeout
				val identityHashCode = System.identityHashCode(clickedView)
				// The last-clicked view and time are global, so a tap on any other view resets the
				// debounce window.
				if (setOnClickOnceListener_lastView == identityHashCode
					&& SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT)
					return@setOnClickListener
				setOnClickOnceListener_lastView = identityHashCode
				setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
				
				val item = item
				val sheet = sheet
				val listener = listener
				
				// Clicks before the first bind are dropped because item, sheet and listener are
				// still null.
				if (item != null && sheet != null && listener != null)
					listener.onCardSheetItemClick(sheet, item, -1, view)
			}
		}
		
		fun bind(sheet: CardSheet, item: CallDetailsHeaderItem, listener: CardSheetAdapter.Listener)
		{
			this.sheet = sheet
			this.item = item
			this.listener = listener
			
			name.setText(item.contactName.toString())
			// Yellow-pages contacts show the description as the company line with a fixed hint
			// below it; otherwise the description line appears only when the description is
			// non-null.
			if (item.foundInYellowPages)
			{
				companyName.visibility = View.VISIBLE
				description.visibility = View.VISIBLE
				companyName.setText(item.description)
				description.setText(R.string.hint_contact_from_yellow_pages)
			}
			else
			{
				companyName.visibility = View.GONE
				description.visibility = if (item.description != null) View.VISIBLE else View.GONE
				description.setText(item.description)
			}

			avatar.visibility = View.VISIBLE
			bindAvatar()
		}

		private fun bindAvatar()
		{
			// Releases the earlier binding first, so a rebound holder drops its old avatar before
			// binding a new one.
			unbindAvatar()
			val item = item ?: return
			// Without an adapter or an avatars service, the method returns before the lock badge
			// visibility is updated.
			val avatars = sheet?.adapter?.avatars ?: return
			
			avatarBinding = avatars.bindAvatarToView(item.avatarAccount, item.avatarType, AvatarSize.GROUP_PROFILE_MEMBER,
				avatar, item.avatarUri, item.contactName)

			lockedImage.visibility = if (item.locked) View.VISIBLE else View.GONE
		}
		
		private fun unbindAvatar()
		{
			// Unbinds only when a handle is held, then resets it to -1 so that a second call does
			// nothing.
			sheet?.adapter?.avatars?.takeIf { avatarBinding != -1L }?.also {
				it.unbindAvatar(avatarBinding)
				avatarBinding = -1
			}
		}
	}
}
