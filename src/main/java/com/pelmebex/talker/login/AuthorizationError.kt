/*
 * Nested Error subclasses name authorization failures; ServiceUnavailable also carries a code and
 * optional response.
 */
package com.pelmebex.talker.login

class AuthorizationError {
    class NetworkError : Error()
    class BadLoginOrPassword : Error()
    class ServiceUnavailable(val code:Int,val response:String?=null): Error()
    class ConnectionFailed : Error()
}
