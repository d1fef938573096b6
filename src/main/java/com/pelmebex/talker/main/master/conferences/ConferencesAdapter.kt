/*
 * Shows conference rooms in a RecyclerView, after a fixed block of header rows: three action
 * entries, a section header, a promo card and an empty-state banner. One refresh routine does all
 * the work. It rebuilds the room models from the room storage, filters them by the search query,
 * sets which header rows are visible and calls notifyDataSetChanged. The refresh runs on attach,
 * on every storage or profile callback and on search close, and is posted with a 250 ms delay
 * after a query change. Storage and profile listeners are active only between attach and detach to
 * the RecyclerView. Positions below headerItems.size are header rows and the rest index
 * filteredItems; hidden headers keep their position and are collapsed to zero size.
 */
package com.pelmebex.talker.main.master.conferences

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.contacts.ContactViewModel

import ellevio.config
import ellevio.settings
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.ConferenceRoom
import ellevio.messenger.ConferenceRoomStorage
import ellevio.messenger.FullName
import ellevio.messenger.Profile
import ellevio.messenger.Status
import ellevio.messenger.StatusType
import ellevio.ui.Searchable
import ellevio.ui.avatar.MaterialAvatarView
import ellevio.ui.avatar.withDefaultAvatar
import ellevio.ui.helpers.toDrawable
import ellevio.utils.applyRippleBackground
import ellevio.utils.colorById
import ellevio.utils.uiHandler
import ellevio.utils.postDebounced
import ellevio.utils.splitSearchTokens
import ellevio.utils.toFormattedSpan
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.setOnClickGlobalOnceShortListener

import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

/**
 * The selected account seeds selectedRoom, which marks the highlighted room row.
 */
class ConferencesAdapter(
	private val context: Context,
	private val listener: ConferencesAdapter.Listener,
	selected: String?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Searchable {
	/**
	 * Callbacks for user actions on rows, plus onItemsFiltered, which receives a count after every
	 * refresh.
	 */
	interface Listener {
		fun onItemsFiltered(count: Int)

		fun onConnectRoomsClick(view: View?)
		fun onCreateRoomClick(view: View?)
		fun onRoomClick(room: ContactViewModel, view: View?)
		fun onActionClick(item: ConferenceActionViewModel, view: View?)
	}

	/**
	 * When true, rooms load whatever the profile's rooms flag says, the promo and empty banner
	 * show with no query, and the banner's create-room button is shown.
	 */
	private var TEST_VIEW: Boolean = false

	private val profile: Profile = injekt.get()
	private val avatars: Avatars = injekt.get()
	private val conferenceRoomStorage: ConferenceRoomStorage = injekt.get()

	/**
	 * Changed only through the Searchable callbacks; null or empty means no filtering and the
	 * header rows follow their normal rules.
	 */
	var searchQuery: String? = null
		private set

	/**
	 * All room models from the last refresh; filteredItems holds the rows actually shown after the
	 * headers.
	 */
	private var items: List<ContactViewModel> = emptyList()
	private var filteredItems: List<ContactViewModel> = emptyList()

	/**
	 * The order of these six entries fixes adapter positions 0 to 5, and refreshes change only
	 * their visible flags. The create-link entry follows config.serverToggles.useVkCalls.
	 */
	private val headerItems: MutableList<ConferenceActionViewModel> = mutableListOf(
		ConferenceActionViewModel(
			ConferenceViewType.ACTION,
			R.string.conferences_create_audio_conference,
			R.drawable.conferences_icon_create_audioconf,
			true,
		),
		ConferenceActionViewModel(
			ConferenceViewType.ACTION,
			R.string.conferences_create_link,
			R.drawable.conferences_icon_create_link,
			config.serverToggles.useVkCalls,
		),
		ConferenceActionViewModel(
			ConferenceViewType.ACTION,
			R.string.conferences_use_link,
			R.drawable.conferences_icon_use_link,
			true,
		),
		ConferenceActionViewModel(ConferenceViewType.HEADER, -1, -1, true),
		ConferenceActionViewModel(ConferenceViewType.PROMO, -1, -1, true),
		ConferenceActionViewModel(ConferenceViewType.EMPTY, -1, -1, true),
	)

	/**
	 * Rebuilds the whole list from current storage, profile and query state; every update path
	 * ends here.
	 */
	private fun onConferenceRoomsChanged() {
		val query = searchQuery.orEmpty()

		// If the profile's rooms service is off, no rooms are listed and the promo row is shown
		// instead.
		val isConnected = profile.vatsServices.rooms

		items = when {
			TEST_VIEW -> toViewModel(conferenceRoomStorage.items())
			isConnected -> toViewModel(conferenceRoomStorage.items())
			else -> emptyList()
		}
		// With no query, the promo shows only when rooms are off, the empty banner only when rooms
		// are on and none exist, and each action row is shown except create-link, which follows
		// the server toggle.
		if (query.isEmpty()) {
			filteredItems = items
			headerItems.forEach { item ->
				when (item.viewType) {
					ConferenceViewType.PROMO -> item.visible = TEST_VIEW || !isConnected
					ConferenceViewType.EMPTY -> item.visible = TEST_VIEW || (isConnected && filteredItems.isEmpty())
					else -> item.visible = if (item.action == R.string.conferences_create_link) {
						config.serverToggles.useVkCalls
					} else {
						true
					}
				}
			}
			// itemCount includes all six header rows, hidden ones too, so 3 rooms report 9 here,
			// while the search branch reports only matches, so 2 hits report 2.
			listener.onItemsFiltered(itemCount)
		} else {
			// All header rows are hidden while a query is active, so only matching rooms take
			// space.
			headerItems.forEach { it.visible = false }
			// Names are matched against the trimmed query split into tokens, while the
			// searchableData keys (room numbers) are checked for the raw query as a substring.
			val stems = query.trim().splitSearchTokens()
			filteredItems = items
				.filter {
					it.name.matchTo(stems) || it.searchableData?.any { entry -> entry.key.contains(query) } == true
				}
			listener.onItemsFiltered(filteredItems.size)
		}

		// A full rebind is used because header visibility and the room list can both change in one
		// pass.
		notifyDataSetChanged()
	}

	/**
	 * Builds one ROOM model per stored room, with the subtitle "number, info". With 2 members in a
	 * room of size 10 the info is "2 / 10"; with no members it is the plural size string. A room
	 * with members gets OCCUPIED status, otherwise ONLINE. It counts as locked when its auth
	 * strategy is anything but NONE.
	 */
	private fun toViewModel(conferenceRooms: Map<String, ConferenceRoom>): List<ContactViewModel> {
		val rooms = conferenceRooms.values
			.map {
				val roomInfo = if (!it.members.isNullOrEmpty()) {
					"${it.members.size} / ${it.roomSize}"
				} else {
					context.resources.getQuantityString(R.plurals.confroom_size, it.roomSize, it.roomSize)
				}

				ContactViewModel(
					type = ContactViewModel.Type.ROOM,
					account = it.account,
					false,
					name = it.name,
					avatar = null,
					status = if (!it.members.isNullOrEmpty()) Status(StatusType.OCCUPIED) else Status(StatusType.ONLINE),
					isRoomLocked = it.authStrategy != ConferenceRoom.AuthStrategy.NONE,
					subtitle = "${it.number}, $roomInfo",
					searchableData = mutableMapOf(it.number to null),
				)
			}
		// The sort setting is read once per build and passed to the name comparison.
		val sortByFirstName = settings.sortByFirstName
		return rooms.sortedWith { first, second -> first.name.compareTo(second.name, sortByFirstName) }
	}

	/**
	 * Uses one Runnable instance, so the same task is handed to postDebounced on every query
	 * change.
	 */
	private val searchTask = Runnable {
		onConferenceRoomsChanged()
	}

	/**
	 * Service or permission changes can flip the rooms flag or create-room access, so both
	 * callbacks run a full refresh.
	 */
	private val profileListener = object : Profile.Listener {
		override fun onUserServicesChanged() {
			onConferenceRoomsChanged()
		}

		override fun onUserPermissionsChanged() {
			onConferenceRoomsChanged()
		}
	}

	/**
	 * Every storage event, even for a single room, runs a full refresh.
	 */
	private val conferenceRoomsListener = object : ConferenceRoomStorage.Listener {
		override fun onConferenceRoomChanged(room: ConferenceRoom) = this@ConferencesAdapter.onConferenceRoomsChanged()
		override fun onConferenceRoomsChanged() = this@ConferencesAdapter.onConferenceRoomsChanged()
		override fun onConferenceRoomDeleted(account: String) = this@ConferencesAdapter.onConferenceRoomsChanged()
	}

	/**
	 * Only the previously selected row and the newly selected row are rebound. With 6 headers and
	 * the old room at filtered index 2, position 8 is notified. An account not in filteredItems
	 * gives -1 and is skipped.
	 */
	var selectedRoom: String? = selected
		set(value) {
			if (field == value) return
			val old = field
			field = value

			// Room rows follow the header items, so their adapter positions are offset by the header count.
			var changedIndex: Int
			changedIndex = filteredItems.indexOfFirst { it.account == old }
			if (changedIndex != -1) notifyItemChanged(headerItems.size + changedIndex)
			changedIndex = filteredItems.indexOfFirst { it.account == value }
			if (changedIndex != -1) notifyItemChanged(headerItems.size + changedIndex)
		}

	override fun onSearchOpen() {
	}

	/**
	 * A repeated query is ignored; otherwise the refresh is posted to uiHandler with a 250 ms
	 * delay rather than run at once.
	 */
	override fun onSearchQueryChange(query: String) {
		if (searchQuery == query) return

		searchQuery = query
		uiHandler.postDebounced(searchTask, 250L)
	}

	/**
	 * Closing search clears the query and refreshes at once, which brings back the header rows.
	 */
	override fun onSearchClose() {
		searchQuery = null
		onConferenceRoomsChanged()
	}

	/**
	 * Registers for updates and then refreshes, so the first layout shows the current storage
	 * state.
	 */
	override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
		super.onAttachedToRecyclerView(recyclerView)

		conferenceRoomStorage.addListener(conferenceRoomsListener)
		profile.addListener(profileListener)

		onConferenceRoomsChanged()
	}

	/**
	 * Listeners are removed before super so that no refresh reaches a detached adapter.
	 */
	override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
		profile.removeListener(profileListener)
		conferenceRoomStorage.removeListener(conferenceRoomsListener)

		super.onDetachedFromRecyclerView(recyclerView)
	}

	override fun getItemCount() = headerItems.size + filteredItems.size

	/**
	 * Header positions return their entry's own view type; everything after them is a room row.
	 */
	override fun getItemViewType(position: Int) = when {
		position < headerItems.size -> headerItems[position].viewType.value
		else -> ConferenceViewType.ROOM.value
	}

	/**
	 * A view type outside ConferenceViewType throws NotImplementedError.
	 */
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return when (viewType) {
			ConferenceViewType.ACTION.value -> ActionViewHolder(
				LayoutInflater.from(context).inflate(R.layout.view_conferences_action, parent, false),
			)

			ConferenceViewType.HEADER.value -> HeaderViewHolder(
				LayoutInflater.from(context).inflate(R.layout.view_conferences_header, parent, false),
			)

			ConferenceViewType.PROMO.value -> PromoViewHolder(
				LayoutInflater.from(context).inflate(R.layout.view_conferences_promo, parent, false),
			)

			ConferenceViewType.EMPTY.value -> BannerViewHolder(
				LayoutInflater.from(context).inflate(R.layout.view_conferences_banner, parent, false),
			)

			ConferenceViewType.ROOM.value -> RoomViewHolder(
				LayoutInflater.from(parent.context).inflate(R.layout.view_conferences_room, parent, false),
			)

			else -> throw NotImplementedError()
		}
	}

	/**
	 * Each cast depends on getItemViewType having returned the same view type for this position.
	 */
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		if (position < headerItems.size) {
			val item = headerItems[position]
			return when (item.viewType) {
				ConferenceViewType.ACTION -> (holder as ActionViewHolder).bind(item)
				ConferenceViewType.HEADER -> (holder as HeaderViewHolder).bind(item)
				ConferenceViewType.PROMO -> (holder as PromoViewHolder).bind(item)
				ConferenceViewType.EMPTY -> (holder as BannerViewHolder).bind(item)
				else -> Unit
			}
		} else {
			return (holder as RoomViewHolder).bind(filteredItems[position - headerItems.size])
		}
	}

	/**
	 * The click handler is set once and reads the currently bound item, so a recycled holder
	 * reports its latest action.
	 */
	inner class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

		private val actionIcon: ImageView = itemView.findViewById(R.id.actionIcon)
		private val actionText: TextView = itemView.findViewById(R.id.actionText)

		private var item: ConferenceActionViewModel? = null

		init {
			itemView.setOnClickOnceListener { item?.let { listener.onActionClick(item = it, view = itemView) } }
		}

		fun bind(item: ConferenceActionViewModel) {
			this.item = item

			actionIcon.setImageResource(item.icon)
			actionText.setText(item.action)

			// A hidden row gets GONE and 0x0 layout params, so it keeps its adapter position but
			// takes no space.
			itemView.visibility = if (item.visible) View.VISIBLE else View.GONE
			itemView.layoutParams = if (item.visible) {
				RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
			} else {
				RecyclerView.LayoutParams(0, 0)
			}
		}
	}

	inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

		fun bind(item: ConferenceActionViewModel) {
			itemView.visibility = if (item.visible) View.VISIBLE else View.GONE
			itemView.layoutParams = if (item.visible) {
				RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
			} else {
				RecyclerView.LayoutParams(0, 0)
			}
		}
	}

	inner class PromoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		private val avatar: MaterialAvatarView = itemView.findViewById(R.id.avatar)

		init {
			// The promo avatar is set once to the default room avatar with an empty name, because
			// bind never changes it.
			avatar.withDefaultAvatar(AvatarType.ROOM, "", FullName.EMPTY)
			itemView.setOnClickGlobalOnceShortListener { listener.onConnectRoomsClick(view = itemView) }
		}

		fun bind(item: ConferenceActionViewModel) {
			itemView.visibility = if (item.visible) View.VISIBLE else View.GONE
			itemView.layoutParams = if (item.visible) {
				RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
			} else {
				RecyclerView.LayoutParams(0, 0)
			}
		}
	}

	inner class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		private val createRoom: TextView = itemView.findViewById(R.id.createRoom)

		init {
			createRoom.setOnClickGlobalOnceShortListener { listener.onCreateRoomClick(view = itemView) }
		}

		fun bind(item: ConferenceActionViewModel) {
			// The create-room button depends on the conferenceRoomsAccess permission, which is
			// read at each bind.
			createRoom.visibility = if (profile.permissions.conferenceRoomsAccess || TEST_VIEW) View.VISIBLE else View.GONE

			itemView.visibility = if (item.visible) View.VISIBLE else View.GONE
			itemView.layoutParams = if (item.visible) {
				RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
			} else {
				RecyclerView.LayoutParams(0, 0)
			}
		}
	}

	/**
	 * avatarBinding holds the handle from Avatars, or -1 when no avatar is bound.
	 */
	inner class RoomViewHolder(view: View) : RecyclerView.ViewHolder(view) {

		private val avatar: MaterialAvatarView = view.findViewById(R.id.avatar)

		private val lockedIcon: ImageView = view.findViewById(R.id.lockedIcon)

		private val name: TextView = view.findViewById(R.id.name)
		private val status: TextView = view.findViewById(R.id.status)

		private var room: ContactViewModel? = null
		private var avatarBinding = -1L

		init {
			view.setOnClickGlobalOnceShortListener { room?.let { listener.onRoomClick(room = it, view = itemView) } }
		}

		fun bind(room: ContactViewModel) {
			// Releases any avatar binding left from the room this recycled holder showed before.
			unbindAvatar()

			this.room = room

			// The selected room gets a solid highlight; every other row gets the ripple background
			// back, which clears any old highlight.
			if (selectedRoom == room.account) {
				itemView.setBackgroundColor(itemView.colorById(R.color.master_selected_background))
			} else {
				itemView.applyRippleBackground()
			}

			name.text = room.name.toFormattedSpan()
			status.text = room.subtitle
			lockedIcon.visibility = if (room.isRoomLocked == true) View.VISIBLE else View.GONE

			avatar.background = null

			bindAvatar()
		}

		/**
		 * Binds the avatar again if none is active; detach releases it.
		 */
		fun attach() {
			bindAvatar()
		}

		fun detach() {
			unbindAvatar()
		}

		private fun bindAvatar() {
			// Skips the call when a binding is already active or no room has been bound yet.
			if (avatarBinding != -1L) return
			val room = room ?: return

			val name = room.name
			val avatar = room.avatar ?: ""
			val avatarStatus = room.status

			// The name goes in as the avatar fallback only when its firstNonempty is non-empty;
			// otherwise FullName.EMPTY is passed.
			this.avatarBinding = avatars.bindAvatarToView(
				room.account,
				AvatarType.ROOM,
				AvatarSize.ROSTER_LIST,
				this.avatar,
				avatar,
				name.takeUnless { it.firstNonempty.isEmpty() } ?: FullName.EMPTY,
			)

			this.avatar.statusImage = avatarStatus?.toDrawable()
		}

		private fun unbindAvatar() {
			if (avatarBinding != -1L) {
				avatars.unbindAvatar(avatarBinding)
				avatarBinding = -1L
			}
			// Clears the image and background so an unbound row shows no avatar from an earlier
			// room.
			avatar.setImageDrawable(null)
			avatar.background = null
		}
	}

}
