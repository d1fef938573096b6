/*
 * Top-level masking helpers for logins and tokens before they reach reports, plus a flag for
 * sending default PII and a check for span statuses that count as non-failures.
 */
@file:JvmName("SentryConfigKt")

package ellevio.sentry

import io.sentry.SpanStatus
import ellevio.utils.md5
import kotlin.math.max
import kotlin.math.min

private const val LOGIN_ENDING_VISIBLE_LENGTH = 2

private const val DOMAIN_BEGINNING_VISIBLE_LENGTH = 2

const val IS_SEND_DEFAULT_PII = false

/**
 * Every character becomes '*' and the length is kept, so "abc" becomes "***".
 */
fun String.erasePrivate() =
    this.length.let { "*".repeat(it) }

/**
 * Tokens shorter than 10 characters become only their md5; longer ones keep the first 5 and last 5
 * characters around the md5, so a 12-character token shows 10 of its own characters.
 */
fun String.eraseToken(): String {
    val tokenLen = this.length
    return if (tokenLen == 0) ""
    else {
        if (tokenLen < 10) this.md5()
        else {
            this.substring(0, 5) + "... " +
                    this.md5() + " ..." +
                    this.substring(tokenLen - 5, tokenLen)
        }
    }
}

fun String.eraseLogin(): String {
    val buf = StringBuilder("*".repeat(this.length))
    if (this.length > 4) {
        //отображаем 2 символа до @ и 2 после него, иначе 2 посл. символа
        val pos = this.indexOf("@")
        if (pos > -1) {
            val b = max(0, pos - LOGIN_ENDING_VISIBLE_LENGTH)
            val e = min(this.length, pos + 3)
            buf.replace(b, e, this.substring(b, e))
        } else {
            buf.replace(
                this.length - LOGIN_ENDING_VISIBLE_LENGTH,
                this.length,
                this.substring(this.length - LOGIN_ENDING_VISIBLE_LENGTH, this.length)
            )
        }
    }
    return buf.toString()
}

/**
 * Only OK, CANCELLED and UNKNOWN count as not failed; every other status reads as a failure.
 */
private val StatusNotFailed = setOf(SpanStatus.OK, SpanStatus.CANCELLED, SpanStatus.UNKNOWN)

val SpanStatus.isNotFail
    get() = StatusNotFailed.contains(this)

/**
 * The JvmName is needed because this function and the extension above would both compile to a
 * static eraseLogin(String) in SentryConfigKt.
 */
@JvmName("eraseLoginOf")
fun eraseLogin(value: String): String = value.eraseLogin()
