/*
 * Maps SIP kind strings to enum entries with localized labels, resolving null or unknown strings
 * to OTHER.
 */
package ellevio.messenger

import android.content.res.Resources
import com.pelmebex.talker.App
import com.pelmebex.talker.R

enum class SipKind(val value: String, val resourceId: Int) {
    HOME("home", R.string.personal_sip_type_home),
    WORK("work", R.string.personal_sip_type_work),
    OTHER("other", R.string.personal_sip_type_other);

    override fun toString() = value

    /**
     * Null when the string resource is not found, rather than throwing.
     */
    val kindLabel: String?
        get() = try {
            App.resources.getString(resourceId)
        } catch (e: Resources.NotFoundException) {
            null
        }

    companion object {
        private val lookup = entries.associateBy { it.value }

        /**
         * Matches on the string value: "work" gives WORK, while null or an unknown string such as
         * "fax" gives OTHER.
         */
        fun byOrdinal(rawKind: String?): SipKind {
            val value = rawKind ?: OTHER.value
            return lookup[value] ?: OTHER
        }
    }
}
