/*
 * Runs the service's logState and nothing else when executed.
 */
package ellevio.db

internal class ResumeLogStateCoroutine(private val service: FileTransferServiceImpl) {
    fun execute() {
        service.logState()
    }
}
