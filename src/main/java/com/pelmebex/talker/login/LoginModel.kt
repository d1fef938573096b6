/*
 * Immutable value holding the login, password, product id, optional sip pair and optional second
 * factor.
 */
package com.pelmebex.talker.login

import ellevio.errors.AuthExceptionProvider

data class LoginModel(
    val login: String,
    val password: String,
    val productId: String,
    val sip: Pair<String, String>?,
    val secondFactor: AuthExceptionProvider.SecondFactor?
)
