/*
 * Common contract for login workflows, with type codes for code login and password creation.
 */
package com.pelmebex.talker.login

interface LoginWorkflow {

    companion object {
        const val LOGIN_WITH_CODE = 2
        const val CREATE_PASSWORD = 3
    }

    val type: Int
    fun doActionNext()
    fun doStateUpdate(changed: Boolean)
    fun doSipSelect(sip: String, password: String)
}
