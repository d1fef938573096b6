/*
 * Single callback for being told that a search was cancelled.
 */
package ellevio.ui

interface SearchableCancellation {
    fun onSearchCancelled()
}
