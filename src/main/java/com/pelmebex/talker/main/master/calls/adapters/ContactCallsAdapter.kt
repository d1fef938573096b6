/*
 * Shows one contact's call history as a card sheet inside a shared CardSheetAdapter. The sheet is
 * fed by a CallsListViewModel that pages calls from the repository. attach() must run first: it
 * subscribes to the aggregated book, finds or creates the sheet, builds the model and wires
 * endless scrolling to loadMoreDown. configure() then supplies the phone numbers, without which
 * the delegate refuses to start requests. The delegate mirrors the model's inserts, changes and
 * removals into sheet items and hides the sheet when it is empty; detach() destroys the model and
 * drops the sheet and the listener.
 */
package com.pelmebex.talker.main.master.calls.adapters

import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.calls.CallViewModel
import com.pelmebex.talker.settings.details.CallCardSheetItem
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AggregatedContact
import ellevio.messenger.CallListType
import ellevio.messenger.CallsHistoryFilter
import ellevio.messenger.CallsRepository
import ellevio.messenger.Profile
import ellevio.messenger.UserDeviceStorage
import ellevio.singletons.Log
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.cardsheet
import ellevio.ui.elements.EndlessOnScrollListener
import ellevio.utils.showToastInDebug
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

/**
 * Adapter for calls history log.
 */
class ContactCallsAdapter(
    private val cardSheetAdapter: CardSheetAdapter,
    private val cardSheetId: Int,
    private val aggregatedBook: AggregatedBook = injekt.get(),
    private val profile: Profile = injekt.get(),
    private val deviceStorage: UserDeviceStorage = injekt.get(),
    private val callsHistory: CallsRepository.MediatorRepository = injekt.get(),
) {
    companion object {
        private const val TAG = "ContactCallsAdapter"
    }

    private var model: CallsListViewModel? = null
    private var cardSheet: CardSheet? = null

    private fun createSheet() {
        // An existing sheet with the same id is reused and creation is skipped, so repeated attach
        // calls don't add a second sheet.
        cardSheetAdapter.findSheet(cardSheetId)?.let { cardSheet = it; return }
        val resources = App.instance.resources
        cardSheetAdapter.cardsheet(
            name = resources.getString(R.string.profile_calls_log),
            id = cardSheetId,
        ).updateItems {
            // Keeps the sheet being built and fills it from the current model; refreshSheet does
            // nothing while the model is null.
            this.cardSheet = it
            refreshSheet()
        }.apply {
            cardSheetAdapter.addSheet(this)
            // The sheet starts hidden when it has no items.
            hidden = items.isEmpty()
        }
    }

    fun attach(recyclerView: RecyclerView) {
        // Destroys any previous model and removes the listener before adding it again, so calling
        // attach repeatedly leaves exactly one subscription.
        model?.onDestroy()
        aggregatedBook.removeListener(aggregatedBookListener)
        aggregatedBook.addListener(aggregatedBookListener)

        createSheet()

        model = CallsListViewModel(CallListType.ANY, false, modelDelegate, callsHistory, profile, aggregatedBook, deviceStorage)

        // Clears every scroll listener on the recycler, not only ones added here, before adding
        // the paging listener.
        recyclerView.clearOnScrollListeners()
        recyclerView.addOnScrollListener(object : EndlessOnScrollListener() {
            override fun onNeedMoreDown() { loadMoreDown() }
            override fun onNeedMoreUp() { /* NOP */ }
            override fun onScrolledToBottom() { /* NOP */ }
        })
    }

    private val modelDelegate = object : CallsListViewModel.Delegate {
        // Requests are refused until configure has set at least one number; model!! relies on the
        // delegate being called only while a model exists.
        override fun onCanStartRequest() = if (model!!.filter.numbers.isEmpty()) {
            Log.i(TAG, "#startRequest: no numbers specified")
            false
        } else true
        override fun onLoadingIndicator(show: Boolean) {
            cardSheetAdapter.findSheet(cardSheetId)?.loadingIndicator = show
        }
        override fun onCallsCountChanged() { cardSheet?.also { it.hidden = it.items.isEmpty() } }
        override fun onScrollToMostRecent() { /* NOP */ }
        override fun onNewFilter(newFilter: CallsHistoryFilter) { /* NO-OP */ }
        override fun onError(error: String) { showToastInDebug(error) }

        override fun onItemInserted(index: Int, model: CallViewModel) {
            cardSheet?.also { sheet ->
                sheet.addItem(index, CallCardSheetItem.build(model, sheet, index + 1, aggregatedBook))
            }
        }
        // Sheet item positions are 1-based (index + 1). A change at an index past the sheet's end
        // is appended instead.
        override fun onItemChanged(index: Int, model: CallViewModel) {
            cardSheet?.also { sheet ->
                if (index < sheet.items.size) sheet.updateItem(index, CallCardSheetItem.build(model, sheet, index + 1, aggregatedBook))
                else sheet.addItem(CallCardSheetItem.build(model, sheet, index + 1, aggregatedBook))
            }
        }
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            cardSheet?.also { sheet ->
                sheet.removeItems(positionStart, itemCount)
            }
        }
        override fun onItemRangeInserted(positionStart: Int, items: List<CallViewModel>) {
            cardSheet?.also { sheet ->
                items.asSequence().forEachIndexed { index, model ->
                    val position = positionStart + index
                    sheet.addItem(position, CallCardSheetItem.build(model, sheet, position + 1, aggregatedBook))
                }
                // After the batch insert, trims the sheet to the model's list size so the two stay
                // the same length.
                sheet.trimItems(model!!.callsList.size)
            }
        }
    }

    fun configure(numbers: Set<String>) {
        val model = model ?: return
        // Compares sorted string forms so that order doesn't matter: {"2","1"} and {"1","2"} both
        // become "[1, 2]" and leave the filter untouched.
        if (numbers.sorted().toString() != model.filter.numbers.sorted().toString()) {
            // Replaces the filter with type ANY, empty text and the given numbers.
            model.filter = CallsHistoryFilter(CallListType.ANY, "", numbers, null)
        }
    }

    fun loadMoreDown() = model?.loadMoreDown()

    fun refreshSheet() {
        // Returns without work when the adapter is not attached or has no sheet yet.
        val sheet = cardSheet ?: Unit.run { return@refreshSheet }
        val model = model ?: Unit.run { return@refreshSheet }
        sheet.updateItems {
            // Overwrites existing items in place, appends any beyond the sheet's size, then trims
            // the surplus so the sheet matches callsList exactly.
            model.callsList.asSequence().forEachIndexed { index, model ->
                val position = index + 1
                if (index < it.items.size) it.updateItem(index, CallCardSheetItem.build(model, it, position, aggregatedBook))
                else it.addItem(CallCardSheetItem.build(model, it, position, aggregatedBook))
            }
            it.trimItems(model.callsList.size)
        }
        sheet.hidden = sheet.items.isEmpty()
    }

    fun detach() {
        model?.onDestroy()
        model = null
        aggregatedBook.removeListener(aggregatedBookListener)
        cardSheet = null
    }

    private val aggregatedBookListener = AggregatedBook.Listener { number, _ ->
        val filter = model?.filter ?: return@Listener
        // Each filter number is normalized before comparing it with the changed number, so only
        // changes touching this contact's numbers trigger a refresh.
        if (filter.numbers.any { AggregatedContact.normalizeNumberForFilter(it) == number }) {
            refreshSheet()
        }
    }
}
