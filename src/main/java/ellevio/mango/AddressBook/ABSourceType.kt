package ellevio.mango.AddressBook

import ellevio.classes.EnumCompanion

/*
    сделано по аналогии с AB::Source::SourceType в AddressBookDefinitions.h (там тип строка)
*/
enum class ABSourceType(val value : String) {
    // должно совпадать с SourceType в AddressBookDefinitions.h, при этом не нужно заморачиваться при добавлении
    // новых значений, тут только нужные для мобильных клиентов

    VPBX("vpbx"),           // виртуальная АТС
    AMO("amo"),
    BITRIX("bitrix"),
    EXCH("exch"),
    GOOGLE("google")

    ;

    /**
     * Lookup is by exact, case-sensitive string; source types not listed here have no constant.
     */
    companion object : EnumCompanion<ABSourceType, String>(values().associateBy { it.value })
}
