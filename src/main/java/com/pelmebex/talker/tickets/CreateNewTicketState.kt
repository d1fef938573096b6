/*
 * Tracks one new-ticket flow: a step code, the chosen category group, its category list, the
 * chosen category, the typed message and a creation stamp from Clock.utc() divided by 1000.
 */
package com.pelmebex.talker.tickets

import ellevio.api.tickets.TicketCategory
import ellevio.singletons.Clock

class CreateNewTicketState(var step: Int = STEP_1_SELECT_GROUP,
                           var categoryGroup: String? = null,
                           var categoryList: List<TicketCategory>? = null,
                           var category: TicketCategory? = null,
                           var message: String = "",
                           val created: Long = Clock.utc()/1000) {

    companion object {
        /**
         * Each question step has an odd asking code, followed by its even answered code.
         */
        const val STEP_1_SELECT_GROUP: Int = 1;
        const val STEP_1_SELECT_GROUP_ANSWERED: Int = 2;

        const val STEP_2_SELECT_CATEGORY: Int = 3;
        const val STEP_2_SELECT_CATEGORY_ANSWERED: Int = 4;

        const val STEP_3_ENTER_MESSAGE: Int = 5;
        const val STEP_3_ENTER_MESSAGE_ANSWERED: Int = 6;

        const val STEP_4_SENDING: Int = 7;
    }

    /**
     * True only for the even answered codes 2, 4 and 6; false for 1, 3, 5 and 7.
     */
    val willPostAnswerDelay: Boolean
        get() = step == STEP_1_SELECT_GROUP_ANSWERED || step == STEP_2_SELECT_CATEGORY_ANSWERED || step == STEP_3_ENTER_MESSAGE_ANSWERED
}
