package ellevio.mango.AddressBook

import ellevio.classes.EnumCompanion

/**
 * Keyed by value; a duplicate value would make the later constant win.
 */
enum class ABContactType(val value : Int) {

    // должно совпадать с ContactType в AddressBookDefinitions.h
    PERSON(0), COMPANY(1), LID(2)

    ;

    /**
     * Values must stay unique, since associateBy keeps only the last constant per key.
     */
    companion object : EnumCompanion<ABContactType, Int>(values().associateBy { it.value })
}
