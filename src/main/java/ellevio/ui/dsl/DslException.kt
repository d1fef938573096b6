/*
 * Signals misuse of the view-building helpers; the message defaults to empty.
 */
package ellevio.ui.dsl

open class DslException(message: String = "") : RuntimeException(message)
