/*
 * Issues request ids from one counter shared by every caller.
 */
package com.pelmebex.talker.main.details.call

private var nextRequestIdValue: Long = 5

fun nextRequestId(): Long {
    // After 100001 is returned, the next call resets and returns 6.
    if (nextRequestIdValue > 100000) {
        nextRequestIdValue = 5
    }
    nextRequestIdValue++
    return nextRequestIdValue
}
