/*
 * Maps email type strings to home, work or other kinds with localized labels, falling back to
 * OTHER.
 */
package ellevio.messenger

import android.content.res.Resources
import com.pelmebex.talker.App
import com.pelmebex.talker.R

enum class EmailKind(val value: String, val resourceId: Int) {
    HOME("home", R.string.personal_email_type_home),
    WORK("work", R.string.personal_email_type_work),
    OTHER("other", R.string.personal_email_type_other);

    /**
     * Null when the resource lookup throws NotFoundException.
     */
    val kindLabel: String?
        get() = try {
            App.resources.getString(resourceId)
        } catch (ex: Resources.NotFoundException) {
            null
        }

    override fun toString() = value

    companion object {
        private val lookup = EmailKind.values().associateBy { it.value }
        /**
         * Looks up by value string despite the name; "work" gives WORK, while null or "fax" gives
         * OTHER.
         */
        fun byOrdinal(value: String?): EmailKind {
            return lookup[value ?: OTHER.value] ?: OTHER
        }
    }
}
