package ellevio.messenger

/**
 * Integer codes, zero to three, for reasons a web chat was closed.
 */
object WebchatCloseReason {
    const val CLOSED = 0
    const val FORWARDED = 1
    const val TAKEOVERED = 2
    const val TIMEOUT = 3
}
