/*
 * Announces one transfer, then has the service react to the changed transfer set.
 */
package ellevio.db

internal class ResumeNotifyCoroutine(
    private val service: FileTransferServiceImpl,
    private val fileTransfer: FileTransfer
) {
    fun execute() {
        service.notifyTransferUpdate(fileTransfer)
        service.handleTransfersChanged()
    }
}
