/*
 * Base section that lays out its rows as one header, followed, when expanded, by itemsTotalCount
 * contact rows, an optional error row and an optional loading row. Every change to visible state
 * runs inside updateItems. That method records itemsCount before the change and afterwards reports
 * the difference to the adapter as changed, inserted or removed ranges. Only a window of contacts
 * is held in items, starting at itemsRangeStart, so contact rows outside that window resolve to
 * null. Total counts are also kept in a shared cache keyed by sectionId, so attach can restore
 * them. Subclasses supply data through updateItemsTotalCount and setItemsWithFilter and react
 * through the on* hooks.
 */
package com.pelmebex.talker.main.master.contacts

import com.pelmebex.talker.App

import ellevio.singletons.Log
import ellevio.utils.MutableInt
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace
import ellevio.utils.uiHandler

abstract class SectionAbs(override val sectionId: String,
                          override val icon: Int,
                          private val nameResId: Int,
                          override val adapter: Section.Adapter
) : Section {

    /**
     * Holds the loaded window only; items[0] is the contact at relative index itemsRangeStart.
     */
    protected var items: MutableList<ContactViewModel> = mutableListOf()

    // Full entries count; items may hold only a part of them
    protected var itemsTotalCount: Int = 0
        set(value) {
            // Mirrors every new total into the shared cache so a later instance with the same
            // sectionId can pick it up in attach.
            field = value
            (sectionsSizeCache.getOrPut(sectionId) { MutableInt(0) })
                    .value = itemsTotalCount
        }

    /**
     * Example: with itemsRangeStart 20, contact row 25 (after the header) is read from items[5].
     */
    protected var itemsRangeStart: Int = 0

    override var error: Throwable? = null
        /**
         * Setting an equal value returns early with no notification; any other value goes through
         * updateItems so the error row is added or removed in the adapter.
         */
        protected set(value) {
            if (error == value) {
                return
            }
            updateItems { field = value }
        }

    /**
     * The hook runs only after the adapter has been told about the new row count.
     */
    override var hidden: Boolean = false
        set(value) {
            if (field == value) {
                return
            }
            updateItems { field = value }
            if (value) {
                onSectionDisabled()
            } else {
                onSectionEnabled()
            }
        }

    override var hiddenUntilLoaded: Boolean = false
        set(value) {
            if (field == value) {
                return
            }
            updateItems { field = value }
        }

    override var initialized: Boolean = false
        protected set

    override var collapsed: Boolean = true
        protected set

    override var showLoadingIndicator: Boolean = false
        set(value) {
            if (field == value) {
                return
            }
            updateItems { field = value }
        }

    /**
     * Falls back to the runtime class's simple name when nameResId is not positive.
     */
    override val name: String
        get() {
            if (nameResId > 0) {
                return App.instance.getString(nameResId)
            }

            return this.javaClass.simpleName
        }

    /**
     * Set only while an updateItems or setItemsWithFilter block is running.
     */
    protected var updateItemsInProgress: Boolean = false

    protected var filterQuery: String? = null

    override fun attach() {
        // Writes through the field setter rather than updateItems, so restoring the count sends no
        // adapter notification.
        sectionsSizeCache[sectionId]?.let { itemsTotalCount = it.value }
    }

    override fun detach() {
        // Drops any fetch posted by fetchMoreAsync that has not run yet.
        uiHandler.removeCallbacks(this.fetchMoreAsyncTask)
    }

    /**
     * The single runnable reads this field when it runs, so several posts before it runs all fetch
     * the last position passed.
     */
    private var fetchMoreAsyncPosition = -1
    private val fetchMoreAsyncTask = Runnable { fetchMore(fetchMoreAsyncPosition) }
    override fun fetchMoreAsync(inPosition: Int) {
        fetchMoreAsyncPosition = inPosition
        uiHandler.post(fetchMoreAsyncTask)
    }

    override fun collapse(collapsed: Boolean) {
        if (this.collapsed == collapsed) {
            return
        }

        // Wrapped so the jump between 1 row and the full row count reaches the adapter before the
        // open/close hook runs.
        updateItems {
            this.collapsed = collapsed
        }

        if (collapsed) {
            onSectionClosed()
        } else {
            onSectionOpened()
        }
    }

    open fun onSectionClosed() {}

    open fun onSectionOpened() {}

    open fun onSectionDisabled() {}

    open fun onSectionEnabled() {}

    override fun refresh() {}

    protected fun updateItemsTotalCount(count: Int) {
        if (itemsTotalCount == count) {
            return
        }

        updateItems {
            itemsTotalCount = count
        }
    }

    /**
     * A nested call logs an assertion, breaks in debug builds and marks the adapter data set as
     * broken, but still carries on. oldSize must be read before the block runs so the diff is
     * correct.
     */
    protected fun updateItems(block: () -> Unit) {
        if (updateItemsInProgress) {
            Log.wtf("assert", "updateItems could not be reentrant" + "\n" + currentStackTrace)
            breakInDebug()
        }

        if (updateItemsInProgress) {
            adapter.notifyDataSetInBrokenState()
        }

        updateItemsInProgress = true;
        val oldSize = itemsCount
        block.invoke()
        updateItemsInProgress = false;
        notifySectionDataSetChanged(oldSize)
    }

    /**
     * Replaces the whole list with the filtered one and sets the total to its size, so every
     * contact row has a loaded model.
     */
    protected fun setItemsWithFilter(newItems: List<ContactViewModel>) {
        if (updateItemsInProgress) {
            Log.wtf("assert", "updateItems could not be reentrant" + "\n" + currentStackTrace)
            breakInDebug()
        }

        if (updateItemsInProgress) {
            adapter.notifyDataSetInBrokenState()
        }

        updateItemsInProgress = true;
        val oldSize = itemsCount
        items = applyFilter(newItems).toMutableList()
        itemsTotalCount = items.size
        updateItemsInProgress = false;
        notifySectionDataSetChanged(oldSize)
    }

    /**
     * Delegates to the adapter's model builder using the current filterQuery; subclasses may
     * override this.
     */
    protected open fun applyFilter(contacts: List<ContactViewModel>): List<ContactViewModel> {
        return adapter.options.modelBuilder.applyFilter(this.filterQuery, contacts)
    }

    /**
     * Example: going from 5 to 8 rows marks rows 0 to 4 as changed and inserts 3 rows at offset 5;
     * going from 8 to 1 marks row 0 as changed and removes 7 rows at offset 1; going from 0 to 4
     * only inserts.
     */
    protected fun notifySectionDataSetChanged(previousCount: Int) {
        val newSize = itemsCount
        val delta = newSize - previousCount
        val sectionPos = 0
        if (previousCount > 0 && newSize > 0) {
            adapter.notifySectionItemRangeChanged(
                    this,
                    sectionPos,
                    Math.min(previousCount, newSize),
                    true)
        }

        if (delta > 0) {
            adapter.notifySectionItemRangeInserted(this, previousCount, delta, true)
        } else if (delta < 0) {
            adapter.notifySectionItemRangeRemoved(this, newSize, -delta, true)
        }
    }

    /**
     * Maps a position to its row kind using the same layout that itemsCount counts, so the two
     * must change together.
     */
    private fun <T> processItemAt(position: Int,
                                  onHeader: () -> T,
                                  onContact: (ContactViewModel?) -> T,
                                  onError: (Throwable) -> T,
                                  onLoadingIndicator: () -> T,
                                  otherwise: () -> T): T {
        // Same conditions under which itemsCount returns 0, so every position falls through to
        // otherwise.
        if (hidden || hiddenUntilLoaded ||
                !filterQuery.isNullOrEmpty() && !collapsed && itemsTotalCount == 0) {
            return otherwise.invoke()
        }

        if (position == 0) {
            return onHeader.invoke()
        }

        var relPosition = position - 1

        // A collapsed section shows only its header.
        if (collapsed) {
            return otherwise.invoke()
        }

        // Example: with 10 contacts, an error and the loading indicator on, positions 1 to 10 are
        // contacts, 11 is the error, 12 is the loading row and 13 hits otherwise.
        if (relPosition in 0..(itemsTotalCount - 1)) {
            // Check if model registered
            val index = relPosition - itemsRangeStart
            if (index in 0..(items.size - 1)) {
                return onContact.invoke(items[index])
            } else {
                return onContact.invoke(null)
            }
        } else {
            // Check for out of range error and loading indicator

            relPosition -= itemsTotalCount

            if (error != null) {
                if (relPosition == 0) {
                    return onError.invoke(error!!)
                }

                relPosition -= 1
            }

            if (showLoadingIndicator) {
                if (relPosition == 0) {
                    return onLoadingIndicator.invoke()
                }
            }

            return otherwise.invoke()
        }
    }

    override val itemsCount: Int
        get() {
            if (hidden || hiddenUntilLoaded) {
                return 0
            }

            // An expanded section whose non-empty filter matches nothing disappears completely,
            // header included.
            if (!filterQuery.isNullOrEmpty() && !collapsed && itemsTotalCount == 0) {
                return 0
            }

            if (collapsed) {
                return 1
            }

            // Example: 10 contacts plus an error and a loading row gives 1 + 10 + 1 + 1 = 13.
            return 1 + itemsTotalCount + (if (error != null) 1 else 0) + (if (showLoadingIndicator) 1 else 0)
        }

    override fun itemTypeAt(position: Int): Int {
        return processItemAt(position,
                { Section.ITEM_HEADER },
                { Section.ITEM_CONTACT },
                { Section.ITEM_ERROR },
                { Section.ITEM_LOADING_INDICATOR },
                { Section.ITEM_INVALID })
    }

    /**
     * Every row kind except a contact row maps to null.
     */
    override fun contactAt(position: Int): ContactViewModel? {
        return processItemAt(position,
                { null },
                { it },
                { null },
                { null },
                { null })
    }

    override fun toggleCollapse() {
        collapse(!collapsed)
    }

    companion object {
        /**
         * Shared by all instances and keyed by sectionId, so sections with the same id read and
         * write one total count.
         */
        val sectionsSizeCache = mutableMapOf<String, MutableInt>()
    }
}
