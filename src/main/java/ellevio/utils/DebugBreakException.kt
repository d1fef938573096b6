/*
 * An Exception subclass with no message, no cause and no extra fields.
 */
package ellevio.utils

class DebugBreakException() : Exception() {

}
