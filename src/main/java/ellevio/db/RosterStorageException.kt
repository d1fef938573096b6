/*
 * Unchecked exception that reports invalid roster contact data through its message.
 */
package ellevio.db

class RosterStorageException(msg: String) : RuntimeException(msg)
