package ellevio.messenger

import android.content.res.Resources
import com.pelmebex.talker.App
import com.pelmebex.talker.R

enum class PhoneKind(val value: String, val resourceId: Int) {
    MOBILE("mobile", R.string.personal_phone_type_mobile),
    WORK("work", R.string.personal_phone_type_work),
    HOME("home", R.string.personal_phone_type_home),
    MAIN("main", R.string.personal_phone_type_main),
    WORKFAX("workfax", R.string.personal_phone_type_work_fax),
    HOMEFAX("homefax", R.string.personal_phone_type_home_fax),
    OTHER("other", R.string.personal_phone_type_other);

    /**
     * Null when the resource is missing, instead of throwing.
     */
    val kindLabel: String?
        get() = try {
            App.resources.getString(resourceId)
        } catch (ex: Resources.NotFoundException) {
            null
        }

    override fun toString() = value

    companion object {
        private val lookup = PhoneKind.values().associateBy { it.value }
        /**
         * The lookup is by value string; null or unknown values fall back to OTHER.
         */
        fun byOrdinal(value: String?): PhoneKind {
            return lookup[value ?: OTHER.value] ?: OTHER
        }
    }
}
