/*
 * Models a paged search: startSearch begins a query, fetchMore asks for more, cancel stops it, and
 * Listener hears of clears, inserted ranges and state changes.
 */
package ellevio.messenger

interface MessageSearchDataSource {
    val foundItems : List<Message>
    val currentSearchText : String?
    val totalFound : Int?
    val noMoreItems : Boolean
    val working: Boolean

    interface Listener {
        fun onSearchResultCleared()
        fun onSearchResultRangeInserted(positionStart: Int, itemCount: Int)
        fun onSearchResultStateChanged()
    }

    fun startSearch(text: String)
    fun fetchMore()
    fun cancel()
}
