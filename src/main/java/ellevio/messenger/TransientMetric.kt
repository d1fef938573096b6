/*
 * Names the network-delay metrics for calls, messages and the address book.
 */
package ellevio.messenger

enum class TransientMetric {
    CALLS_NETWORK_DELAY,
    MESSAGES_NETWORK_DELAY,
    ADDRESS_BOOK_NETWORK_DELAY
}
