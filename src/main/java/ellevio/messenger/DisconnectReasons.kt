/*
 * Turns a numeric disconnect code and its reason phrase into a user-facing string from the app's
 * resources, with debugDescription giving the raw pair for logs.
 */
package ellevio.messenger

import com.pelmebex.talker.App
import com.pelmebex.talker.R

class DisconnectReasons(val code: Int, val text: String) {
    /**
     * Exact codes are tested before the ranges, so 1110 gets its own string rather than the
     * 1100..1199 one; an unmatched code such as 302 yields the ended text plus " (302)".
     */
    fun toDescription(): String = when {
        (code == 200) -> App.resources.getString(R.string.sip_status_200)
        (code == 1110) -> App.resources.getString(R.string.sip_status_1110)
        (code == 404) -> App.resources.getString(R.string.sip_status_404)
        (code == 408) -> App.resources.getString(R.string.sip_status_408)
        (code == 416) -> App.resources.getString(R.string.sip_status_416)
        (code == 480) -> {
            // Code 480 shows the localized text only for the exact phrase "Temporarily
            // Unavailable"; any other phrase is shown raw with the code, as 487 always is.
            when (text) {
                "Temporarily Unavailable" -> App.resources.getString(R.string.sip_status_480)
                else -> "$text ($code)"
            }
        }
        (code == 486) -> App.resources.getString(R.string.sip_status_486)
        (code == 487) -> "$text ($code)"
        (code == 500) -> App.resources.getString(R.string.sip_status_500)
        (code == 503) -> App.resources.getString(R.string.sip_status_503)
        (code == 504) -> App.resources.getString(R.string.sip_status_504)
        (code == 600) -> App.resources.getString(R.string.sip_status_600)
        (code == 603) -> App.resources.getString(R.string.sip_status_603)
        (code == 606) -> App.resources.getString(R.string.sip_status_606)
        (code in 1100..1199) -> App.resources.getString(R.string.call_status_ended)
        (code in 4200..4299) -> App.resources.getString(R.string.sip_status_busy)
        else -> App.resources.getString(R.string.call_status_ended) + " ($code)"
    }

    fun debugDescription(): String = "$code $text"
}
