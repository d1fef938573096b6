// Stand-in for the conferencing SDK (TrueConf, not served by any registry): login results.
package com.vc.jnilib.callbacks

interface LoginCallback {
    enum class LoginResult(val code: Int) {
        USER_LOGGEDIN_OK(0), USER_ALREADY_LOGGEDIN(1), ACCESS_DENIED(2), RETRY_LOGIN(3), UNKNOWN(-1);

        companion object {
            @JvmStatic
            fun getType(code: Int) = entries.firstOrNull { it.code == code } ?: UNKNOWN
        }
    }
}
