/*
 * Adds no members to HistoryStorage; it gives remote storage its own type.
 */
package ellevio.messenger

interface RemoteHistoryStorage : HistoryStorage
