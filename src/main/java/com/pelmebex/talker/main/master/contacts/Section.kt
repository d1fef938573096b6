/*
 * Declares the contract for one collapsible block of rows in a contacts list, and the adapter side
 * that a block reports its row changes to. A section answers, for any position inside it, what
 * kind of row sits there (one of the ITEM_* constants) and which contact that row holds. When its
 * rows change, it tells the Adapter through the range-notification methods. AdapterOptions holds
 * the settings the adapter passes to sections, including the ContactModelBuilder used to filter
 * contacts, and offers two ready-made presets.
 */
package com.pelmebex.talker.main.master.contacts

import android.view.View

import com.pelmebex.talker.App

import ellevio.messenger.StatusStorage
import ellevio.messenger.VcardStorage

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

interface Section {
    var hidden: Boolean
    var hiddenUntilLoaded: Boolean
    val collapsed: Boolean
    val initialized: Boolean
    var showLoadingIndicator: Boolean
    val icon: Int
    val adapter: Adapter
    val sectionId: String
    val name: String
    val itemsCount: Int
    val error: Throwable?

    fun toggleCollapse()

    fun collapse(collapsed: Boolean)

    fun fetchMoreAsync(inPosition: Int)

    fun fetchMore(inPosition: Int)

    fun setFilter(query: String?)

    fun attach()

    fun detach()

    /**
     * Position is relative to the start of this section, and the result is one of the ITEM_*
     * constants below.
     */
    fun itemTypeAt(position: Int): Int

    /**
     * Returns null for rows that are not contacts, and can also return null for a contact row
     * whose model is not loaded yet.
     */
    fun contactAt(position: Int): ContactViewModel?

    fun refresh()

    interface Adapter {
        val sections: List<Section>
        fun getItemCount(): Int

        val options: AdapterOptions

        fun notifySectionChanged(section: Section)

        fun notifyFavoritesChange(inSection: Section)

        fun notifyDataSetInBrokenState()

        fun notifyDataSetChanged()

        // previousCount is the row count before the change, so the adapter can work out how many
        // rows were added or dropped.
        fun notifyDataSetChanged(previousCount: Int)

        fun notifySectionLoaded()

        // offsetInSection counts from the first row of the section; includeHeader says whether
        // that offset and count take the header row into account.
        fun notifySectionItemRangeRemoved(inSection: Section,
                                          offsetInSection: Int,
                                          count: Int,
                                          includeHeader: Boolean)

        fun notifySectionItemRangeInserted(inSection: Section,
                                           offsetInSection: Int,
                                           count: Int,
                                           includeHeader: Boolean)

        fun notifySectionItemRangeChanged(inSection: Section,
                                          offsetInSection: Int,
                                          count: Int,
                                          includeHeader: Boolean)
    }

    interface AdapterListener {
        fun isSelectedItem(section: Section?, contact: ContactViewModel?): Boolean

        fun onItemClick(view: View,
                        section: Section?,
                        contact: ContactViewModel?)
    }

    /**
     * listener is a var, so an existing options object can be handed a new listener.
     */
    class AdapterOptions(val keepState: Boolean,
                         val showFilterSection: Boolean,
                         val minSearchLength: Int,
                         val pickByNumberResId: Int,
                         val modelBuilder: ContactModelBuilder,
                         var listener: AdapterListener) {

        companion object {

            /**
             * Preset for picking a contact: keeps no state, shows the filter section, allows a
             * search of any length and uses the given pick-by-number string resource.
             */
            fun getPickOptions(listener: AdapterListener,
                               pickByNumberResId: Int): AdapterOptions =
                    AdapterOptions(
                            keepState = false,
                            showFilterSection = true,
                            minSearchLength = 0,
                            pickByNumberResId = pickByNumberResId,
                            modelBuilder = PickContactModelBuilder(
                                    App.instance,
                                    Injekt.get<VcardStorage>(),
                                    Injekt.get<StatusStorage>()),
                            listener = listener)


            /**
             * Preset for the plain contact list: keeps state, hides the filter section, starts
             * searching at 3 characters and sets no pick-by-number resource.
             */
            fun getListOptions(listener: AdapterListener): AdapterOptions =
                    AdapterOptions(
                            keepState = true,
                            showFilterSection = false,
                            minSearchLength = 3,
                            pickByNumberResId = 0,
                            modelBuilder = ListContactModelBuilder(
                                    App.instance,
                                    Injekt.get<VcardStorage>(),
                                    Injekt.get<StatusStorage>()),
                            listener = listener)
        }
    }

    companion object {
        /**
         * Returned for positions that do not map to any visible row of the section.
         */
        const val ITEM_INVALID = 0
        const val ITEM_HEADER = 1
        const val ITEM_CONTACT = 2
        const val ITEM_ERROR = 3
        const val ITEM_LOADING_INDICATOR = 4
    }
}
