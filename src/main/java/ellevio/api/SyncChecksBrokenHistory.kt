/*
 * Chooses how to recover from broken history reported by sync checks. Many broken entries trigger
 * a full reset. Otherwise it re-executes the broken chat and webchat data, and it reloads the
 * listed histories only when neither data set is broken.
 */
package ellevio.api

import ellevio.config
import ellevio.classes.TaskState
import ellevio.config.ServerTogglesPreferences
import ellevio.messenger.LocalHistoryStorage
import ellevio.singletons.Log

internal class SyncChecksBrokenHistory(
    private val localHistory: LocalHistoryStorage,
    private val messenger: MessengerImpl
) : (Map<String, TaskState>) -> Unit {

    override fun invoke(brokenHistory: Map<String, TaskState>) {
        // Four or more entries take the full reset path: local history is cleared, a full execute
        // is scheduled and the session restarts. Zero to three entries take the targeted path.
        if (brokenHistory.size > 3) {
            localHistory.resetAndClear()
            messenger.scheduleFullExecute()
            messenger.restartSession()
        } else {
            val executeParameter = mutableListOf<ActionsApi.Execute.Data>()
            if (messenger.chatStorage.isDataSyncBroken()) {
                executeParameter += ActionsApi.Execute.Data.CHATS
            }
            // Webchats are checked only while the WEBCHAT server feature is enabled.
            if (config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.WEBCHAT) &&
                messenger.webchatStorage.isDataSyncBroken()
            ) {
                executeParameter += ActionsApi.Execute.Data.WEBCHATS
            }
            // For example, if only the chats are broken, the list is [CHATS], the execute runs and
            // brokenHistory is not reloaded here.
            if (executeParameter.isNotEmpty()) {
                Log.d(MessengerImpl.TAG, "#handleSyncChecks #csu performExecute")
                messenger.performExecute(executeParameter)
            } else {
                messenger.reloadBrokenHistory(localHistory, brokenHistory)
            }
        }
    }
}
