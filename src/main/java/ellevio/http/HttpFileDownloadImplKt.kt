/*
 * Holds the module-wide log tag and file-private retry and progress-throttle timing constants.
 */
package ellevio.http

internal const val TAG = "HttpFileDownload"

private const val RETRY_DELAY = 5000L
private const val RETRY_DELAY_MULTIPLIER = 2000L
private const val RETRY_DELAY_MULTIPLIER_LIMIT = 10000L

private const val PROGRESS_THROTTLE_INTERVAL = 300L
