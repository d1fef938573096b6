/*
 * Row kinds for the conferences list, each tied to a fixed integer value.
 */
package com.pelmebex.talker.main.master.conferences

enum class ConferenceViewType(val value: Int) {
    ACTION(0),
    HEADER(1),
    PROMO(2),
    EMPTY(3),
    ROOM(4),
}
