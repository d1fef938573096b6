/*
 * Source states keyed by strings, which the companion object maps back to entries by exact match.
 */
package ellevio.mango.AddressBook

import ellevio.classes.EnumCompanion

/*
    аналог AB::Source::States
*/
enum class ABSourceState(val value : String) {

    // должно совпадать с SourceStates в AddressBookDefinitions.h

    NEW("new"),
    CONNECTED("connected"),
    ERROR("error"),
    INDEX_ERROR("indexError"),
    /**
     * This string must stay spelled as written for lookups to find SYNC.
     */
    SYNC("syncronizing"),
    READY("ready"),
    DELETING("deleting"),
    DELETED("deleted")

    ;

    companion object : EnumCompanion<ABSourceState, String>(values().associateBy { it.value })
}
