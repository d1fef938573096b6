package ru.ok.android.externcalls.sdk.connection

/**
 * Timeouts used for reporting media connection problems
 *
 * @param noMediaReportTimeoutMs
 *      time to wait before reporting that there is no media
 * @param noIceConnectionReportTimeoutMs
 *      time to wait before reporting problems with ice connection
 */
class MediaConnectionSettings(
    val noMediaReportTimeoutMs: Long = 3_000L,
    val noIceConnectionReportTimeoutMs: Long = 3_000L
)
