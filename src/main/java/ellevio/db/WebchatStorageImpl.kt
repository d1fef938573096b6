package ellevio.db

import android.content.Context
import ellevio.classes.AsyncTaskLifecycle
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatType
import ellevio.messenger.HistoryStorage
import ellevio.messenger.HistoryStore
import ellevio.messenger.LocalHistoryStorage
import ellevio.messenger.VcardStorage
import ellevio.messenger.WebchatStorage

class WebchatStorageImpl(
    ctx: Context, vcardStorage: VcardStorage, historyStorage: HistoryStorage,
    localHistory: LocalHistoryStorage
) : ChatStorageImpl(ctx, vcardStorage, historyStorage, localHistory, "webchats.db"), WebchatStorage {

    override val writeChatsTask: AsyncTaskLifecycle<String> = AsyncTaskLifecycle(AsyncTaskLifecycle.TaskNames.WriteWebChats)
    override val updateUnreadTask: AsyncTaskLifecycle<String> = AsyncTaskLifecycle(AsyncTaskLifecycle.TaskNames.UnreadWebChats)
    override val checkSyncTask: AsyncTaskLifecycle<String> = AsyncTaskLifecycle(AsyncTaskLifecycle.TaskNames.CheckWebChats)

    override val store = HistoryStore.WEBCHAT

    override fun updateWidgetName(widgetId: String, widgetName: String) {
        waitForInit()
        listOf(*cache.values.filter { it.anonymousInfo?.widgetId == widgetId }.toTypedArray()).forEach { chat ->
            val contact = chat.anonymousInfo ?: return@forEach
            addOrSet(chat.copy(anonymousInfo = contact.copy(newWidgetName = widgetName)), null)
        }
    }

    override fun getUnreadMyCount(excludeChatId: String?): Int {
        waitForInit()
        return cache.entries.filter { it.value.type == ChatType.WEB_CHAT && it.value.presence == ChatPresence.ACTIVE && (excludeChatId == null || excludeChatId != it.key) && !it.value.mutes.hasMutes && getUnreadCount(it.key) > 0 }.size
    }


}
