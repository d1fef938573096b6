/*
 * Declares callback-based lookup of link details keyed by URL, reported to listeners under a
 * normalized URL.
 */
package ellevio.messenger

interface LinkInfo {
    interface Listener {
        fun onGotLink(normalizedUrl: String, info: TextMessage.Link?)
    }

    fun addListener(listener: Listener)
    fun checkDelayed()
    operator fun get(url: String): TextMessage.Link?
    fun removeListener(listener: Listener)
}
