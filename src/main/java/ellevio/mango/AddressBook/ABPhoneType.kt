/*
 * Phone number kinds, each pairing an integer code with a string resource for its caption. The
 * companion object is built from a map of each code to its entry, and `label` turns the resource
 * into display text.
 */
package ellevio.mango.AddressBook

import android.content.res.Resources
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import ellevio.classes.EnumCompanion

/*
    сделано по мотивам AB::ContactData::Phone::Type
*/
enum class ABPhoneType(val value: Int, val resourceId: Int) {
    // должно совпадать с Phone::Type в AddressBookDefinitions.h и API (проверить по addressbook.api)

    LANDLINE(0,R.string.personal_phone_type_landline)
    , MOBILE(1,R.string.personal_phone_type_mobile)
    , SIP(2,R.string.personal_phone_type_sip)
    , SKYPE(3,R.string.personal_phone_type_skype)
    , OTHER(4,R.string.personal_phone_type_other)
    , FAX(5,R.string.personal_phone_type_fax)

    ;

    /**
     * The label is looked up from `App.resources` on every read. If the resource is missing, it
     * returns an empty string instead of throwing.
     */
    val label: String get() {
        return try {
            App.resources.getString(resourceId)
        } catch (e : Resources.NotFoundException) {
            ""
        }
    }

    companion object : EnumCompanion<ABPhoneType, Int>(values().associateBy { it.value })
}
