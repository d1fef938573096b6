/*
 * On each run, looks up the SessionState instance from Injekt and sets its initVcards flag to
 * false.
 */
package ellevio.api

import ellevio.messenger.SessionState

import uy.kohesive.injekt.injekt

internal object InitVcardsReset : () -> Unit {

    override fun invoke() {
        injekt.getInstance<SessionState>(SessionStateTypeRef().type)
            .initVcards = false
    }
}
