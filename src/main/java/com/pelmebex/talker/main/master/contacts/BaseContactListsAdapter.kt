/*
 * Merges contacts from up to four optional storages into one filtered, sorted list for a
 * RecyclerView. When the adapter is attached, it registers one InternalListener with each non-null
 * storage and reloads. Each change rebuilds that source's ViewModel list on syncQueue, swaps it in
 * under readSync, and then calls onListChanged on the UI thread. onListChanged snapshots the three
 * source lists and the query, then filters, sorts and post-processes them on updateQueue before
 * publishing filteredItems and the section map on the UI thread. Subclasses supply modelBuilder,
 * which decides how contacts become view models and how filtering works.
 */
package com.pelmebex.talker.main.master.contacts

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.gardeza.materialscrollbar.INameableAdapter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min
import ellevio.settings
import ellevio.messenger.AggregatedContact
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.DeviceContact
import ellevio.messenger.DeviceContactsStorage
import ellevio.messenger.FullName
import ellevio.messenger.PersonalContact
import ellevio.messenger.PersonalContactsStorage
import ellevio.messenger.RosterContact
import ellevio.messenger.RosterStorage
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.ui.Searchable
import ellevio.ui.avatar.MaterialAvatarView
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.async
import ellevio.utils.sectionName
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import ellevio.utils.uiThread

/**
 * When buildSections is false, sectionsMap keeps its previous value, which starts as an empty map.
 * getCharacterForElement still works, because it reads names directly.
 */
abstract class BaseContactListsAdapter(
		protected val context: Context,
		protected val listener: Listener,
		protected val roster: RosterStorage?,
		protected val shared: PersonalContactsStorage?,
		protected val devicePhoneBook: DeviceContactsStorage?,
		protected val vcards: VcardStorage?,
		protected val avatars: Avatars,
    private val buildSections: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Searchable, INameableAdapter {
  /**
   * Every method has a default body, so implementers override only what they need; a long click
   * reports false (not handled) unless overridden.
   */
  interface Listener {
		fun onListItemClick(item: ViewModel?, view: View?) {}
		fun onListItemLongClick(item: ViewModel?, view: View?): Boolean { return false }
		fun onItemsChanged() {}
	}

	protected var recyclerView: RecyclerView? = null
	private val internalListener = InternalListener()
	/**
	 * A single thread runs filter passes one at a time in submission order, so their UI posts also
	 * arrive in order and the latest request is the one published last.
	 */
	private val updateQueue: ExecutorService = Executors.newSingleThreadExecutor()
	protected var searchQuery: String = ""
	protected var searchQueryRaw: String = ""
	protected var filteredItems: List<ViewModel> = emptyList()
	protected var sectionsMap = mapOf<String, Int>()
	/**
	 * Serializes source rebuilds, so read-modify-write updates such as onRosterContactChanged
	 * cannot interleave with a full roster rebuild.
	 */
	protected val syncQueue: ExecutorService = Executors.newSingleThreadExecutor()
	/**
	 * Guards rosterItems, sharedItems and deviceItems, which are written on syncQueue and
	 * snapshotted on the UI thread.
	 */
	protected var readSync: Any = Any()
	private var rosterItems = emptyList<ViewModel>()
	private var deviceItems = emptyList<ViewModel>()
	private var sharedItems = emptyList<ViewModel>()
	
	/**
	 * Turns a whole-list swap into range notifications. For example, old 5 and new 8 give changed
	 * 0..4 and inserted 3 at 5; old 8 and new 5 give changed 0..4 and removed 3 at 5. An empty
	 * result also triggers a full refresh.
	 */
	private fun notifyDataSetChanged(oldItemCount: Int, newItemCount: Int) {
		val diff = newItemCount - oldItemCount
		
    if ((oldItemCount > 0) && (newItemCount > 0))
      notifyItemRangeChanged(0, min(oldItemCount, newItemCount))
		
		if (diff > 0)
			notifyItemRangeInserted(oldItemCount, diff)
		else
			notifyItemRangeRemoved(newItemCount, -diff)
		
		if (newItemCount == 0)
			notifyDataSetChanged()
	}
	
	override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
		super.onAttachedToRecyclerView(recyclerView)
		AggregatedContact.resetDefaults()
		this.recyclerView = recyclerView
		roster?.addListener(internalListener)
		shared?.addListener(internalListener)
		vcards?.addListener(internalListener)
		devicePhoneBook?.addListener(internalListener)
		// Runs after the listeners are registered, so a change that arrives during the initial
		// load still triggers a rebuild.
		reloadItems()
	}
	
	override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
		super.onDetachedFromRecyclerView(recyclerView)
		this.recyclerView = null
		devicePhoneBook?.removeListener(internalListener)
		vcards?.removeListener(internalListener)
		shared?.removeListener(internalListener)
		roster?.removeListener(internalListener)
	}
	
	/**
	 * Only the two holder classes declared here can be bound; any other holder type produced by a
	 * subclass fails fast.
	 */
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		when (holder) {
			is ViewHolder -> holder.bind(position)
			is ActionViewHolder -> holder.bind(position)
			else -> throw IllegalStateException("Invalid holder type: $position, ${holder.javaClass.name}")
		}
	}
	
	override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
		when (holder) {
			is ViewHolder -> holder.attach()
			is ActionViewHolder -> holder.attach()
		}
	}
	
	override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
		when (holder) {
			is ViewHolder -> holder.detach()
			is ActionViewHolder -> holder.detach()
		}
	}
	
	override fun getItemCount(): Int {
		return filteredItems.size
	}
	
	/**
	 * Records the first index of each section name. This relies on items already being sorted so
	 * each section is contiguous: section names X, X, Y give {X=0, Y=2}.
	 */
	private fun fillSections(items: List<ViewModel>): Map<String, Int> {
		val sections = mutableMapOf<String, Int>()
		
		val size = items.size
		
		for(i in 0 until size) {
			val section = items[i].name.sectionName().toString()
			if (!sections.containsKey(section))
				sections.put(section, i)
		}

		return sections
	}
	
	/**
	 * The sort order setting is read once per sort, so changing it takes effect on the next
	 * onListChanged.
	 */
	protected open fun sortItems(items: MutableList<ViewModel>) {
		val sortByFirstName = settings.sortByFirstName
		items.sortWith(Comparator {a, b -> a.name.compareTo(b.name, sortByFirstName)})
	}
	
	/**
	 * Does nothing while detached. The query and lists are copied on the calling thread, so the
	 * background pass works on one consistent snapshot even if they change meanwhile.
	 */
	protected fun onListChanged() {
		if (recyclerView == null)
			return
		
		val searchQuery = this.searchQuery
		val searchQueryRaw = this.searchQueryRaw
		
		val rosterItems = synchronized(readSync) { this.rosterItems }
		val sharedItems = synchronized(readSync) { this.sharedItems }
		val deviceItems = synchronized(readSync) { this.deviceItems }
		
		async(this, updateQueue) {
			val items = modelBuilder.filterItemsAsync(searchQuery, sharedItems, rosterItems, deviceItems)
			
			// filterItemsAsync must return a fresh mutable list, because it is sorted in place
			// here.
			sortItems(items)
			
			modelBuilder.postProcessItems(searchQuery, searchQueryRaw, items)
				
			val sections = if (!buildSections) null else fillSections(items)
			
			uiThread {
				// The adapter may have been detached while filtering ran, so the result is dropped
				// instead of being published.
				if (recyclerView == null) {
					return@uiThread
				}
				
				// The old count must be read before filteredItems is replaced, so the range
				// notifications compare the two sizes.
				val oldItemCount = itemCount
				filteredItems = items
				if (sections != null)
					sectionsMap = sections
				notifyDataSetChanged(oldItemCount, itemCount)
				
				listener.onItemsChanged()
			}
		}
	}
	
	override fun onSearchOpen() {}
	
	override fun onSearchClose() {}
	
	/**
	 * Rebuilds only when the raw text changes. The filter form comes from modelBuilder and by
	 * default is AggregatedContact.normalizeNumberForFilter.
	 */
	override fun onSearchQueryChange(query: String) {
		if (searchQueryRaw != query) {
			searchQueryRaw = query
			searchQuery = modelBuilder.queryToFilterString(query)
			onListChanged()
		}
	}
	
	/**
	 * Out-of-range positions return a space instead of throwing.
	 */
	override fun getCharacterForElement(element: Int): Char {
		return if ((element < 0) || (element >= filteredItems.size)) ' ' else filteredItems[element].name.sectionName()
	}
	
	/**
	 * The roster's current items are passed in directly; the personal and device sources fetch
	 * their own data inside their handlers.
	 */
	private fun reloadItems() {
		roster?.let { internalListener.onRosterChanged(it.items()) }
		
		if (shared != null)
			internalListener.onPersonalContactsChanged()
		
		if (devicePhoneBook != null)
			internalListener.onDeviceContactsChanged()
	}
	
	private inner class InternalListener:
			RosterStorage.Listener, PersonalContactsStorage.Listener, VcardStorage.Listener, DeviceContactsStorage.Listener {
		override fun onPersonalContactsChanged() {
			// Contacts arrive through a callback, and the conversion is moved onto syncQueue so it
			// is ordered with the other source rebuilds.
			shared?.getContacts {contacts: List<PersonalContact> ->
				async(this, syncQueue) {
					val items = mutableListOf<ViewModel>()
					for (c in contacts) {
						// A null result skips the contact, while a list can add several models for
						// one contact.
						val m = modelBuilder.fromPersonalContactAsync(c)
						if (m != null)
							items.addAll(m)
					}
					
					synchronized(readSync) {
						sharedItems = items
					}
					
					uiThread {onListChanged()}
				}
			}
		}
		
		override fun onRosterChanged(items: Map<String, RosterContact>) {
			async(this, syncQueue) {
				val models = mutableListOf<ViewModel>()
				for (i in items) {
					val m = modelBuilder.fromRosterContactAsync(i.value)
					if (m != null)
						models.addAll(m)
				}
				
				synchronized(readSync) {
					rosterItems = models
				}
				
				uiThread {onListChanged()}
			}
		}
		
		override fun onRosterContactChanged(contact: RosterContact) {
			async(this, syncQueue) {
				// Removes every model with this account and appends the rebuilt ones, so a contact
				// that produced several models is replaced as a whole.
				val models = synchronized(readSync) { rosterItems }.filter { it.account != contact.account }.toMutableList()
				val m = modelBuilder.fromRosterContactAsync(contact)
				if (m != null)
					models.addAll(m)
				
				synchronized(readSync) {
					rosterItems = models
				}
				
				uiThread {onListChanged()}
			}
		}
		
		override fun onRosterContactRemoved(account: String) {
			async(this, syncQueue) {
				synchronized(readSync) {
					rosterItems = rosterItems.filter { it.account != account }
				}
				uiThread {onListChanged()}
			}
		}
		
		override fun onVcardChanged(account: String, oldVcard: Vcard, newVcard: Vcard) {
			// Ignores vcard changes for accounts that are not in the roster, or when there is no
			// roster.
			roster?.get(account) ?: return
			
			async(this, syncQueue) {
				val models = mutableListOf<ViewModel>()
				models.addAll(rosterItems.filter { it.account != account })
				// Rebuilds from a RosterContact created only from the account, and the new models
				// are appended after the remaining roster models.
				val m = modelBuilder.fromRosterContactAsync(RosterContact(account))
				if (m != null)
					models.addAll(m)
				
				synchronized(readSync) {
					rosterItems = models
				}
				
				uiThread {onListChanged()}
			}
		}
		
		override fun onDeviceContactsChanged() {
			async(this, syncQueue) {
				val items = mutableListOf<ViewModel>()
				if (devicePhoneBook != null) {
					for (c in devicePhoneBook.contacts()) {
						val m = modelBuilder.fromDeviceContactAsync(c)
						if (m != null)
							items.addAll(m)
					}
				}
				
				// Drop duplicates with the same account and filter string
				val ids = HashSet<String>()
				val newItems = mutableListOf<ViewModel>()
				for (m in items) {
					// The key is the account concatenated with the filter string; the first
					// occurrence wins and the original order is kept.
					if (!ids.add(m.account + m.filter))
						continue
					
					newItems.add(m)
				}
				
				synchronized(readSync) {
					deviceItems = newItems
				}
				
				uiThread {onListChanged()}
			}
		}
	}
	
	protected abstract val modelBuilder: ModelBuilder
	
	interface ModelBuilder {
		fun queryToFilterString(query: String): String {
			return AggregatedContact.normalizeNumberForFilter(query)
		}
		fun fromRosterContactAsync(contact: RosterContact): List<ViewModel>? {
			return null
		}
		
		fun fromPersonalContactAsync(contact: PersonalContact): List<ViewModel>? {
			return null
		}

		fun fromDeviceContactAsync(contact: DeviceContact): List<ViewModel>? {
			return null
		}

		/**
		 * This is the only member without a default, so every builder must define how the three
		 * sources are combined for a filter.
		 */
		fun filterItemsAsync(filter: String, shared: List<ViewModel>, roster: List<ViewModel>, devPbook: List<ViewModel>): MutableList<ViewModel>
		
		fun postProcessItems(filter: String, searchQueryRaw: String, items: List<ViewModel>) { }
	}

  open inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
		protected var item: ViewModel? = null
		protected val name: TextView = itemView.findViewById(R.id.name)
		protected val avatar: MaterialAvatarView = itemView.findViewById(R.id.avatar)!!
		/**
		 * -1 means no binding is active; bindAvatar binds only from that state, so attach after
		 * bind does not bind twice.
		 */
		protected var avatarBinding: Long = -1
		init {
			// Ignore clicks on any item that follow too quickly after the previous one
			view.setOnClickListener {view ->
				setOnClickOnceListener_lastView = 0
				// The time window is shared across all items, so a click on any row within
				// ONCE_CLICK_TIMEOUT of the previous one is dropped.
				if (SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) return@setOnClickListener
				setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
				
				listener.onListItemClick(item, view)
			}
		}
		
		open fun bind(position: Int) {
			// Holders are recycled, so the previous item's avatar binding is released before the
			// new item is taken.
			unbindAvatar()
			
			item = filteredItems[position]		
			val item = this.item
			if (item == null) {
				// The name text is set here only when the item is missing.
				name.text = "?"
			}
			
			bindAvatar()
		}
		
		open fun attach() {
			bindAvatar()
		}
		
		open fun detach() {
			unbindAvatar()
		}
		
		private fun bindAvatar() {
			val item = this.item
			if ((avatarBinding == -1L) && (item != null)) {
				avatarBinding = avatars.bindAvatarToView(item.account, if (item.contactType == BaseContactListsAdapter.ViewModelContactType.ROOM) AvatarType.ROOM else AvatarType.CONTACT, AvatarSize.ROSTER_LIST, avatar, item.avatar, item.name)
			}
		}
		
		private fun unbindAvatar() {
			if (avatarBinding != -1L) {
				avatars.unbindAvatar(avatarBinding)
				avatarBinding = -1
			}
			// The image is cleared even when no binding existed, so a recycled view never shows a
			// stale avatar.
			avatar.setImageDrawable(null)
		}
	}
	
	inner class ActionViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
		var item: ViewModel? = null
		private val name: TextView = itemView.findViewById(R.id.name)
		private val actionImage: ImageView = itemView.findViewById(R.id.action_image)
		init {
			// Ignore repeated clicks on the same view within the timeout
			view.setOnClickListener {view ->
				val identityHashCode = System.identityHashCode(view)
				// Unlike ViewHolder, this drops a click only when the same view is tapped again
				// within the timeout.
				if (setOnClickOnceListener_lastView == identityHashCode && SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) return@setOnClickListener
				setOnClickOnceListener_lastView = identityHashCode
				setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
				
				listener.onListItemClick(item, view)
			}
		}

		fun bind(position: Int) {
			item = filteredItems[position]
			name.text = item?.name?.toString(true)
			actionImage.setImageResource(item?.actionIcon ?: 0)
		}
		
		fun attach() {}
		
		fun detach() {}
	}

  @Suppress("MemberVisibilityCanBePrivate")
  class ViewModel(
		val contactType: ViewModelContactType,
		val account: String,
		val name: FullName,
		val avatar: String,
		val filter: String,
    val number: String,
    val numberResId: Int,
		val actionIcon: Int = 0,
		val phonesCount: Int = 0
	)
	
	enum class ViewModelContactType {
		ROSTER, SHARED, DEVICE, ACTION, ROOM, AB
	}
	
	companion object {
		const val ITEM_ACTION = 1
		const val ITEM_NORMAL = 2
	}
}
