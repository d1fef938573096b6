/*
 * Acts as a single FileTransferService.Listener that forwards each callback, with its arguments
 * unchanged, to every listener registered in the inherited Listeners collection.
 */
package ellevio.db

import ellevio.classes.Listeners
import ellevio.messenger.FileTransferInfo
import ellevio.messenger.FileTransferService

class FileTransferNotifier : Listeners<FileTransferService.Listener>(), FileTransferService.Listener {
    override fun onFileTransferUpdate(chatId: String, msgId: Long?, localId: String?, info: FileTransferInfo) {
        // __listeners comes from the Listeners base class, and with no listeners registered each
        // callback does nothing.
        for (l in __listeners) {
            l.onFileTransferUpdate(chatId, msgId, localId, info)
        }
    }

    override fun onMakePublicLinkCompleted(publicUri: String?, error: Throwable?) {
        for (l in __listeners) {
            l.onMakePublicLinkCompleted(publicUri, error)
        }
    }

    override fun onCachedStats(stats: FileTransferService.CachedStats) {
        for (l in __listeners) {
            l.onCachedStats(stats)
        }
    }

    override fun onCachedCleanedUp() {
        for (l in __listeners) {
            l.onCachedCleanedUp()
        }
    }
}
