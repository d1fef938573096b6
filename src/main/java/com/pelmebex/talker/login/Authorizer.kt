/*
 * Contract for an authorization flow that reports to an optional delegate.
 */
package com.pelmebex.talker.login

interface Authorizer {
    var delegate: AuthorizationDelegate?
    fun register()
    fun reset()
}
