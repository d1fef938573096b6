/*
 * Base for time values that wrap a raw millisecond count.
 */
package ellevio.messenger

abstract class RawDateTime(
    val rawMillis: Long,
)
