/*
 * Adds pincode check, pincode resend and password creation steps to a login workflow.
 */
package com.pelmebex.talker.login

interface LoginWithCodeWorkflow : LoginWorkflow {
    fun doPincodeCheck(pincode: String)
    fun doPincodeResend()
    fun doPasswordCreate()
}
