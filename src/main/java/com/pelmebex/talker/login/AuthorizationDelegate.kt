/*
 * Supplies credentials to an authorizer and receives its progress, access token or failure.
 */
package com.pelmebex.talker.login

interface AuthorizationDelegate {
    val authorizationCredentials: AuthorizationCredentials
    fun authorizationProgress(state: AuthorizationState)
    fun authorizationCompleted(accessToken: String)
    fun authorizationFailed(error: Throwable)
}
