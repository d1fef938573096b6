/*
 * Provides the factory that hides HttpFileDownloadImpl behind its interface. It also parses HTTP
 * Content-Range values into (first, last, total), where a part that is not a number becomes null
 * and a malformed header yields null.
 */
package ellevio.http

import ellevio.messenger.AuthStorage

fun createHttpFileDownloader(authStorage: AuthStorage, config: HttpFileDownload.Config): HttpFileDownload =
        HttpFileDownloadImpl(authStorage, config)

fun String.parseContentRangeHeader(): Triple<Long?, Long?, Long?>? {
    // The prefix check ignores case, so "Bytes 0-9/10" is accepted; "items 0-9/10" returns null.
    if (!this.startsWith("bytes ", true)) {
        return null
    }
    // Only the text after the first space is split, so "bytes 0-499/1234/5" gives three parts and
    // returns null.
    val ranges = this.substringAfter(" ").split("/")
    if (ranges.size != 2) {
        return null
    }
    val total = ranges[1].toLongOrNull()
    val checkPart = ranges[0].split("-")
    // A lone non-"*" value such as "bytes 5/10", or three dashed parts, falls through to null.
    when (checkPart.size) {
        1 -> {
            if (checkPart[0] == "*") {
                // "*" in place of the range: only the total length may be given
                return Triple(null, null, total)
            }
        }
        // "bytes 0-499/1234" gives (0, 499, 1234), and "bytes -5/10" gives (null, 5, 10).
        2 -> {
            val first = checkPart[0].toLongOrNull()
            val last = checkPart[1].toLongOrNull()
            return Triple(first, last, total)
        }
    }
    return null
}

/**
 * Both functions compile to a static method taking a String, so the distinct JVM name avoids a
 * signature clash.
 */
@JvmName("parseContentRangeHeaderOf")
fun parseContentRangeHeader(value: String): Triple<Long?, Long?, Long?>? = value.parseContentRangeHeader()
