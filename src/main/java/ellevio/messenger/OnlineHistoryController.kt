/*
 * Registers and unregisters OnlineHistory implementations with a controller.
 */
package ellevio.messenger

interface OnlineHistoryController {
    fun registerStorage(storage: OnlineHistory)
    fun unregisterStorage(storage: OnlineHistory)
}
