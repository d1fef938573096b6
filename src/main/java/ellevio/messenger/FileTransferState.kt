/*
 * Enumerates the six states a file transfer can report.
 */
package ellevio.messenger

enum class FileTransferState {
    UNKNOWN,
    PAUSED,
    QUEUED,
    IN_PROGRESS,
    DONE,
    FAILED
}
