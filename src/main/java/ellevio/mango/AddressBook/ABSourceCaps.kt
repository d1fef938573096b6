/*
 * Source capability flags; each value is a separate bit (1, 2, 4, 8, 16), so several flags fit in
 * one Byte.
 */
package ellevio.mango.AddressBook

import ellevio.classes.EnumCompanion

/*
    копия AB::Source::SourceCaps
 */
enum class ABSourceCaps(val value: Byte) {
    READ(1), WRITE(2), GROUP(4), ORG(8), COUNT(16)

    ;

    companion object : EnumCompanion<ABSourceCaps, Byte>(values().associateBy { it.value })
}
