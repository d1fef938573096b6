/*
 * Sets the client.error tag and, when non-empty, client.errorText on a span; an existing non-empty
 * error is kept unless replaceExisting is true.
 */
@file:JvmName("SentryHubKt")

package ellevio.sentry

import io.sentry.ISpan

fun ISpan.setErrorTag(errorName: String, errorText: String?, replaceExisting: Boolean = true) {
    if (replaceExisting || getTag("client.error").isNullOrEmpty()) {
        setTag("client.error", errorName)
        if (errorText.isNullOrEmpty().not())
            setTag("client.errorText", errorText!!)
    }
}
