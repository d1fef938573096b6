/*
 * Distinct Int codes from one to nine; being plain constants, nothing stops other Int values from
 * being passed where one is expected.
 */
package com.pelmebex.talker.main.details.call

object CallDetailsAction {
    const val LISTEN_RECORDING = 1
    const val MESSAGE          = 2
    const val CALLBACK         = 3
    const val CALL_GSM         = 4
    const val SEND_SMS         = 5
    const val NEW_CONTACT      = 6
    const val EXISTING_CONTACT = 7
    const val TECHINFO         = 8
    const val REPORT_PROBLEM   = 9

}
