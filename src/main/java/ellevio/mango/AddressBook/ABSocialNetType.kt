/*
 * Social network kinds keyed by integer codes 0 through 10, with no gaps. The companion object
 * gets a map from each code to its entry.
 */
package ellevio.mango.AddressBook

import ellevio.classes.EnumCompanion

/*
   на основе AB::ContactData::SocialNet::NetType
*/
enum class ABSocialNetType(val value: Int) {
    // должно совпадать с NetType в AddressBookDefinitions.h

    FACEBOOK(0)
    , VK(1)
    , GOOGLEPLUS(2)
    , ODNOKLASSNIKI(3)
    , MYSPACE(4)
    , INSTAGRAM(5)
    , LINKEDIN(6)
    , TWITTER(7)
    , VINE(8)
    , YOUTUBE(9)
    , BADOO(10)

    ;

    companion object : EnumCompanion<ABSocialNetType, Int>(values().associateBy { it.value })
}
