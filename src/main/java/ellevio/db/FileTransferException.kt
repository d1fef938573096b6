/*
 * Exception subclass that carries only a message, with no cause.
 */
package ellevio.db

class FileTransferException(message: String) : Exception(message)
