package ellevio.singletons

import android.text.SpannableString
import android.text.Spannable
import android.text.util.Linkify
import android.util.Patterns
import java.util.Locale

/**
 * Finding, checking and normalising web links in message text.
 */
object UriUtils {

    /** Where a link stands in a text: [start] inclusive, [end] exclusive. */
    class Range(val start: Int, val end: Int)

    /** The first web address in [text], or null. */
    fun findUrl(text: CharSequence): Range? {
        val matcher = Patterns.WEB_URL.matcher(text)
        return if (matcher.find()) Range(matcher.start(), matcher.end()) else null
    }

    /** True for an http or https address, whatever the case of its scheme. */
    fun isHttpUrl(uri: String): Boolean {
        val scheme = uri.substringBefore("://", "").lowercase(Locale.ROOT)
        return scheme == "http" || scheme == "https"
    }

    /** The address with its scheme in lower case; one without a scheme gets "http://". */
    fun normalizeScheme(url: String): String {
        val trimmed = url.trim()
        val separator = trimmed.indexOf("://")
        return if (separator <= 0) "http://$trimmed"
        else trimmed.substring(0, separator).lowercase(Locale.ROOT) + trimmed.substring(separator)
    }

    /** The text with link spans for what [mask] (Linkify's flags) selects. */
    fun addLinks(mask: Int, text: CharSequence?): Spannable {
        val spannable = SpannableString(text ?: "")
        if (mask != 0) Linkify.addLinks(spannable, mask)
        return spannable
    }
}
