/*
 * Authorization stages, each carrying an integer v from zero upward.
 */
package com.pelmebex.talker.login

enum class AuthorizationState(val v: Int) {
    NOT_AUTHORIZED(0),
    PIN_CODE_SENT(1),
    AUTHORIZED(2)
}
