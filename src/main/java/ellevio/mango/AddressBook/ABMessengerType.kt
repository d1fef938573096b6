package ellevio.mango.AddressBook

import ellevio.classes.EnumCompanion

/**
 * Аналог AB::SocialNetType
 */
enum class ABMessengerType(val value: Int) {
    // должно совпадать с SocialNetType в AddressBookDefinitions.h

    VIBER(0)
    , TELEGRAM(1)
    , SKYPE(2)
    , WHATSAPP(3)

    ;

    /**
     * Keyed by value, so values must stay unique and match the native numbering.
     */
    companion object : ellevio.classes.EnumCompanion<ABMessengerType, Int>(values().associateBy { it.value })
}
