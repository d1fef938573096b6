/*
 * Exception that carries only a message, with no cause.
 */
package ellevio.mango.vkcalls

class InvalidVkId(message: String) : Exception(message)
