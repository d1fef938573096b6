/*
 * Holds the account and password pair that a delegate supplies.
 */
package com.pelmebex.talker.login

data class AuthorizationCredentials(val account: String, val password: String)
