/*
 * Lists the steps of the login flow and maps each one to a fresh LoginFragment subclass. A caller
 * can store or pass a step as an enum value and create its screen only when needed.
 */
package com.pelmebex.talker.login

import com.pelmebex.talker.login.fragments.ByOidc
import com.pelmebex.talker.login.fragments.ByPassword
import com.pelmebex.talker.login.fragments.ByPhone
import com.pelmebex.talker.login.fragments.BySso
import com.pelmebex.talker.login.fragments.LoginFragment
import com.pelmebex.talker.login.fragments.PickSip
import com.pelmebex.talker.login.fragments.Pincode
import com.pelmebex.talker.login.fragments.Register
import com.pelmebex.talker.login.fragments.SecondFactor

enum class LoginFragmentType {
    LOGIN_BY_PHONE,
    LOGIN_BY_SSO,
    LOGIN_BY_OIDC,
    ENTER_PIN_CODE,
    LOGIN_BY_PASSWORD,
    SECOND_FACTOR,
    PICK_SIP,
    REGISTER;

    /**
     * Each call builds a new fragment instance. The when is exhaustive, so adding a constant
     * requires adding a branch here.
     */
    fun new(): LoginFragment {
        return when (this) {
            LOGIN_BY_PHONE -> ByPhone()
            LOGIN_BY_SSO -> BySso()
            LOGIN_BY_OIDC -> ByOidc()
            ENTER_PIN_CODE -> Pincode()
            LOGIN_BY_PASSWORD -> ByPassword()
            SECOND_FACTOR -> SecondFactor()
            PICK_SIP -> PickSip()
            REGISTER -> Register()
        }
    }
}
