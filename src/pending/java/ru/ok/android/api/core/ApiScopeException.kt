/*
 * Open exception subclassing ApiConfigException, offering cause-only, message-only and nullable
 * message-plus-cause constructors.
 */
package ru.ok.android.api.core

open class ApiScopeException : ApiConfigException {
    constructor(cause: Throwable) : super(cause)
    constructor(message: String) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
