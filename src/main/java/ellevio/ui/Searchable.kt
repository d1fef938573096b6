/*
 * Search callbacks, each with a default, so implementers override only what they need.
 */
package ellevio.ui

interface Searchable {
    fun queryMaxLength(): Int? = null
    fun onSearchQueryChange(query:String): Unit = Unit
    fun onSearchOpen(): Unit = Unit
    fun onSearchClose(): Unit = Unit
}
