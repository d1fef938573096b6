/*
 * Shows the contacts of a PersonalContactsProvider in a RecyclerView, grouped into sections by the
 * first letter of each name, with pinned contacts under a star, and filtered when a search is
 * open. While the adapter is attached to a RecyclerView it listens to the provider. Each change
 * either copies the provider's list or runs a search on a background thread whose result is posted
 * back to the UI thread. Every new list goes through reloadAdapter, which rebuilds the section
 * index, shows or hides the stubs, notifies item ranges, restores a saved scroll once, and informs
 * the listener. Row holders bind avatars on bind and on attach, and release them on detach.
 */
package com.pelmebex.talker.main.master.contacts

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R
import com.gardeza.materialscrollbar.INameableAdapter

import ellevio.messenger.AggregatedContact
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.PersonalContactViewModel
import ellevio.messenger.PersonalContactsProvider
import ellevio.singletons.Log
import ellevio.ui.Searchable
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.async
import ellevio.utils.ONCE_CLICK_SHORT_TIMEOUT
import ellevio.utils.scrollToPosition
import ellevio.utils.searchableContains
import ellevio.utils.sectionName
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import ellevio.utils.splitSearchTokens
import ellevio.utils.toFormattedSpan
import ellevio.utils.uiThread

class PersonalContactsAdapter(
        private val context: Context,
        val listener: Listener,
        private val provider: PersonalContactsProvider,
        private val noItemsStub: View?,
        private val notFoundStub: View?,
        private val avatars: Avatars,
        private var savedScrollPosition: RecyclerViewScrollPosition?,
        initialSearchQuery: String?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), PersonalContactsProvider.Listener, Searchable, INameableAdapter {

  /**
   * Top margin given to the first row of each section, so its header has room.
   */
  private val sectionPadding = context.resources.getDimensionPixelSize(R.dimen.personal_contacts_section_padding)

  interface Listener {
    fun onListItemClick(item: PersonalContactViewModel?, view: View?) { }
    fun onListItemLongClick(item: PersonalContactViewModel?, view: View?) = false
    // Called at the end of every reloadAdapter, including the one run from init.
    fun onListContentChanged(list: PersonalContactsAdapter) { }
  }

  companion object {
    const val PINNED_SECTION = "★"
    private val TAG = PersonalContactsAdapter::class.java.simpleName
  }

  private var inSearch = false
  private var searchQuery: String? = null

  private var contacts = emptyList<PersonalContactViewModel>()
  /**
   * Maps each section name to the index of its first contact in contacts, e.g. [Anna, Alex, Bob]
   * gives A→0 and B→2.
   */
  private val sectionsMap = LinkedHashMap<String, Int>()

  /**
   * Item count last reported to the RecyclerView; the next reload diffs against it to pick range
   * notifications.
   */
  private var currentItemsCount: Int = 0
  private var recyclerView: RecyclerView? = null

  /**
   * At this point contacts is still empty, so the first reload only sets the stubs; real data
   * arrives once the adapter is attached.
   */
  init {
    if (initialSearchQuery != null) {
      inSearch = true
      searchQuery = initialSearchQuery
    }

    reloadAdapter()
  }

  /**
   * A pinned contact goes into the star section whatever its name is.
   */
  private fun PersonalContactViewModel.sectionName() = if (pinned) PINNED_SECTION else name.sectionName().toString()

  private fun fillSections() {
    sectionsMap.clear()
    for (i in contacts.indices) {
      val section = contacts[i].sectionName()
      // Only the first occurrence of a section is recorded, so a section that reappears later in
      // the list gets no second header.
      if (sectionsMap[section] == null) {
        sectionsMap[section] = i
      }
    }
  }

  /**
   * Waits until a RecyclerView is attached and the provider reports complete, then clears the
   * saved position so it is applied only once.
   */
  private fun restoreScrollPosition() {
    Log.v(TAG, "#scroll restore: ${contacts.size}, ${savedScrollPosition?.position}/${savedScrollPosition?.topOffset}, ${provider.complete}, ${recyclerView != null}")
    recyclerView?.also { list ->
      savedScrollPosition?.also { position ->
        if (provider.complete) {
          list.scrollToPosition(position)
          savedScrollPosition = null
        }
      }
    }
  }

  private fun reloadAdapter() {
    fillSections()
    if (inSearch) {
      noItemsStub?.visibility = View.GONE
      // During search the not-found stub shows when nothing matched or the provider has nothing at
      // all.
      notFoundStub?.visibility = if (contacts.isEmpty() || !provider.hasAnything) View.VISIBLE else View.GONE
    } else {
      notFoundStub?.visibility = View.GONE
      noItemsStub?.visibility = if (provider.hasAnything && contacts.isEmpty()) View.VISIBLE else View.GONE
    }

    val itemsCount = contacts.size
    val itemsDelta = itemsCount - currentItemsCount
    // Rows present both before and after are redrawn, then the tail is inserted or removed. Going
    // from 5 to 3 items changes 0..2 and removes 2 rows from index 3. Going from 2 to 5 changes
    // 0..1 and inserts 3 rows at index 2. With equal counts a zero-length removal is sent.
    if (currentItemsCount > 0 && itemsCount > 0) {
      notifyItemRangeChanged(0, kotlin.math.min(currentItemsCount, itemsCount))
    }
    if (itemsDelta > 0) {
      notifyItemRangeInserted(currentItemsCount, itemsDelta)
    } else {
      notifyItemRangeRemoved(itemsCount, -itemsDelta)
    }
    currentItemsCount = itemsCount
    restoreScrollPosition()

    listener.onListContentChanged(this)
  }

  override fun onPersonalContactsChanged() {
    // During a search, new provider data is filtered again without jumping back to the top.
    if (inSearch) performSearch(false)
    else {
      contacts = provider.contacts
      reloadAdapter()
    }
  }

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    super.onAttachedToRecyclerView(recyclerView)
    this.recyclerView = recyclerView
    // Registering only while attached keeps a detached adapter from receiving updates; the call
    // right after pulls the current data.
    provider.addListener(this)
    onPersonalContactsChanged()
  }

  override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
    super.onDetachedFromRecyclerView(recyclerView)
    this.recyclerView = null
    provider.removeListener(this)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
      ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_personal_contact_item, parent, false))

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val contact = contacts[position]
    val sectionName = contact.sectionName()
    (holder as? ViewHolder)?.bind(contact, sectionName, sectionsMap[sectionName] == position, sectionPadding)
  }

  override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
    (holder as? ViewHolder)?.attach()
  }

  override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
    (holder as? ViewHolder)?.detach()
  }

  override fun getItemCount() = contacts.size

  override fun onSearchOpen() {
    // A search opened from initialSearchQuery is not reset here; otherwise the full list is shown
    // until a query arrives.
    if (inSearch) return
    inSearch = true
    contacts = provider.contacts.toMutableList()
    reloadAdapter()
  }

  override fun onSearchClose() {
    inSearch = false
    // Clearing the query makes the next search start from an empty query.
    searchQuery = null
    contacts = provider.contacts
    reloadAdapter()
  }

  override fun onSearchQueryChange(query: String) {
    if (!inSearch) return
    // A repeated query does not start another filtering pass.
    if (searchQuery == query) return
    searchQuery = query
    performSearch(true)
  }

  private fun performSearch(resetScroll: Boolean) {
    val query = searchQuery ?: ""
    // The provider's list is copied on the calling thread before the background work starts.
    var filteredContacts = provider.contacts.toMutableList()
    async {
      val searchQueryTokens = query.splitSearchTokens()
      val searchQueryNumber = AggregatedContact.normalizeNumberForFilter(query)

      // A contact matches on its name tokens, or on its searchable data compared with both the raw
      // query and its normalized number form.
      filteredContacts = filteredContacts.filter { contact ->
        contact.name.matchTo(searchQueryTokens) || contact.searchableData.searchableContains(query, searchQueryNumber, true)
      }.toMutableList()

      uiThread {
        // Drop results of a search that was closed or superseded meanwhile
        if (inSearch && searchQuery == query) {
          this@PersonalContactsAdapter.contacts = filteredContacts
          reloadAdapter()
          if (resetScroll) {
            recyclerView?.scrollToPosition(0)
          }
        }
      }
    }
  }

  override fun getCharacterForElement(element: Int): Char? =
      if (element >= 0 && element < contacts.size) contacts[element].name.sectionName() else ' '

  inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var item: PersonalContactViewModel? = null
    private val name = itemView.findViewById<TextView>(R.id.name)
    private val avatar = itemView.findViewById<ImageView>(R.id.avatar)
    private val sectionName = itemView.findViewById<TextView>(R.id.section_name)
    /**
     * -1 means no avatar binding is active; this keeps bindAvatar and unbindAvatar from acting
     * twice.
     */
    private var avatarBinding: Long = -1L
    private var topPadding = 0

    init {
      itemView.setOnClickListener { v ->
        setOnClickOnceListener_lastView = 0
        // Ignore clicks that follow the previous one within the short timeout
        if (SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_SHORT_TIMEOUT) return@setOnClickListener
        // The timestamp is a shared top-level variable, so a click handled by another
        // once-listener also blocks this one for the timeout.
        setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()

        listener.onListItemClick(item, v)
      }
      itemView.setOnLongClickListener { v -> listener.onListItemLongClick(item, v) }
    }

    fun bind(contact: PersonalContactViewModel, section: String, showSection: Boolean, sectionPadding: Int) {
      // Releasing first stops a recycled holder from keeping the previous contact's avatar
      // binding.
      unbindAvatar()
      item = contact
      name.text = contact.name.toFormattedSpan()

      sectionName.text = section
      // INVISIBLE keeps the header's width, so names stay aligned on rows without a header.
      sectionName.visibility = if (showSection) View.VISIBLE else View.INVISIBLE
      bindAvatar()
      topPadding = if (!showSection) 0 else sectionPadding
      updatePadding()
    }

    fun attach() {
      updatePadding()
      // Restores the avatar binding that detach released.
      bindAvatar()
    }

    fun detach() {
      unbindAvatar()
    }

    private fun bindAvatar() {
      // Binds only when no binding is active and a contact has been bound.
      if (avatarBinding == -1L) item?.also {
        avatarBinding = avatars.bindAvatarToView(it.account, AvatarType.CONTACT, AvatarSize.PERSONAL_LIST, avatar, it.avatar, it.name)
      }
    }

    private fun unbindAvatar() {
      if (avatarBinding != -1L) {
        avatars.unbindAvatar(avatarBinding)
        avatarBinding = -1L
      }
      // The image is cleared even without an active binding, so a recycled view never shows an old
      // avatar.
      avatar.setImageDrawable(null)
    }

    private fun updatePadding() {
      itemView.layoutParams?.also { params ->
        (params as? RecyclerView.LayoutParams)?.also { p ->
          if (p.topMargin != topPadding) {
            p.topMargin = topPadding
            itemView.layoutParams = params
          }
        }
      }
    }
  }
}
