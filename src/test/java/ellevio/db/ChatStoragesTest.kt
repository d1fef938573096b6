/*
 * Writes a group chat with a draft, two messages (one flagged PINNED) and a web chat through the
 * storages Injekt provides. It then reads them back through fresh ChatStorageImpl and
 * WebchatStorageImpl instances over the same history, polling with await until the data shows up.
 * It also checks the pinned list and a separate ChatDatabase's show-pinned option. It checks that
 * the web chat is found only by the web chat storage, and that clearing an attachment storage's
 * listener removes one entry from OnlineHistoryController's history storages.
 */
package ellevio.db

import android.os.Looper
import ellevio.api.JsonDraft
import ellevio.classes.Listeners
import ellevio.config
import ellevio.messenger.AttachmentHistoryStorage
import ellevio.messenger.Chat
import ellevio.messenger.ChatMember
import ellevio.messenger.ChatMemberRole
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.Company
import ellevio.messenger.FullName
import ellevio.messenger.HistoryStore
import ellevio.messenger.LocalHistoryStorage
import ellevio.messenger.Message
import ellevio.messenger.MsgFlags
import ellevio.messenger.MsgKind
import ellevio.messenger.MuteOptions
import ellevio.messenger.OnlineHistoryController
import ellevio.messenger.PinnedStorage
import ellevio.messenger.TextMessage
import ellevio.messenger.WebChatContact
import ellevio.messenger.WebchatStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The chat storages (chats with their drafts, messages, pinned messages, web chats) as the app registers them: what each writes to the device's SQLite is
 * read back by a fresh storage on the same database, as after the app's restart; a file list's storage leaves the messenger when its screen closes.
 */
@RunWith(RobolectricTestRunner::class)
class ChatStoragesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a Chat with fixed members, mutes and the read markers 1, 2, 3. Only id, type, draft
     * and guest vary between calls.
     */
    private fun chat(id: String, type: ChatType, draft: JsonDraft? = null, guest: WebChatContact? = null) = Chat(
        id, type, "", "Topic $id", "", "", listOf(ChatMember("bob@x", ChatMemberRole.ADMIN, 5, 6, false)),
        ChatPresence.ACTIVE, "bob@x", 100, null, false, true, 1, 2, 3, null, draft, guest,
        MuteOptions(muteMessages = true, muteMentions = false, muteReplies = false), true, null, null
    )

    /**
     * The payload is built as {"body":"..."} without escaping, so body must not contain quotes or
     * backslashes. The third argument is sid * 1000, for example 10000 for sid 10.
     */
    private fun text(chatId: String, sid: Long, body: String, flags: Int = 0) =
        TextMessage(sid, null, sid * 1000, chatId, "bob@x", "{\"body\":\"$body\"}", MsgFlags(flags), null, null, null)

    @Test
    fun chatsMessagesDraftsPinnedAndWebChatsAreKept() {
        val history = Injekt.get<LocalHistoryStorage>()
        val chats = Injekt.get<ChatStorage>()
        val webchats = Injekt.get<WebchatStorage>()
        // The pinned_messages toggle is switched on before any pinned messages are requested.
        config.serverToggles.change(arrayOf("pinned_messages"))
        var pinned: List<Message>? = null
        Injekt.get<PinnedStorage>().get("team@x") { pinned = it }

        chats.addOrSet(chat("team@x", ChatType.GROUP_CHAT), null)
        chats.updateDraft("team@x", JsonDraft(7, JsonDraft.Payload("text", "half a thought")))
        history.update("team@x", listOf(text("team@x", 10, "Hello"), text("team@x", 11, "Pin me", MsgFlags.PINNED)), null, null, 0)
        val guest = WebChatContact("guest1", "site", widgetId = "w1", widgetName = "Shop", name = FullName("Guest"), avatar = "",
            company = Company(), url = "", note = "")
        webchats.addOrSet(chat("web1", ChatType.WEB_CHAT, guest = guest), null)

        var stored: Chat? = null
        // Polls until a fresh ChatStorageImpl returns the chat with both draft and lastMessage
        // set. A new instance each round means only persisted data can satisfy it.
        await { stored = ChatStorageImpl(app, Injekt.get(), Injekt.get(), history)["team@x"]; stored?.draft != null && stored?.lastMessage != null }
        assertEquals("Topic team@x", stored!!.topic)
        assertEquals(ChatType.GROUP_CHAT, stored!!.type)
        assertEquals(listOf(ChatMember("bob@x", ChatMemberRole.ADMIN, 5, 6, false)), stored!!.members)
        // lastRemoteRead, lastRemoteDelivered and lastMyRead come back as the 1, 2, 3 passed to
        // chat().
        assertEquals(listOf(1L, 2L, 3L), listOf(stored!!.lastRemoteRead, stored!!.lastRemoteDelivered, stored!!.lastMyRead))
        assertEquals(MuteOptions(muteMessages = true, muteMentions = false, muteReplies = false), stored!!.mutes)
        assertEquals(7L, stored!!.draft!!.editTime)
        assertEquals("half a thought", stored!!.draft!!.payload!!.body)
        // a chat whose pinned bar was never hidden shows it
        assertEquals(true, ChatStorageImpl(app, Injekt.get(), Injekt.get(), history).getShowPinnedMessages("team@x"))
        // the chat's last message follows its history
        assertEquals("Pin me", (stored!!.lastMessage as? TextMessage)?.parsePayload()?.body)

        var messages: List<Message>? = null
        // getLatest answers through a callback, so the list is captured and awaited. The sids are
        // sorted because the order of the list is not asserted.
        history.getLatest("team@x", null, 10) { _, _, list -> messages = list }
        await { messages != null }
        assertEquals(listOf(10L, 11L), messages!!.mapNotNull { it.sid }.sorted())
        assertEquals("Hello", messages!!.filterIsInstance<TextMessage>().first { it.sid == 10L }.parsePayload()?.body)

        // The request is repeated on every round, since an earlier answer may come before the
        // PINNED message is stored.
        await { Injekt.get<PinnedStorage>().get("team@x") { pinned = it }; !pinned.isNullOrEmpty() }
        assertEquals(listOf(11L), pinned!!.map { it.sid })
        // a hidden pinned bar is stored as 1 and read back as not shown
        val options = ChatDatabase(app, "options-test")
        options.use(true) { options.updateShowPinnedMessages(this, "team@x", false) }
        assertEquals(mapOf("team@x" to false), options.useDatabase { options.retrieveAllShowPinnedMessages(it) })

        var web: Chat? = null
        await { web = WebchatStorageImpl(app, Injekt.get(), Injekt.get(), history)["web1"]; web != null }
        assertEquals(ChatType.WEB_CHAT, web!!.type)
        assertEquals("Shop", web!!.anonymousInfo?.widgetName)
        // The web chat is absent from the ordinary chat storage, so the two storages keep their
        // rows apart.
        assertEquals(null, ChatStorageImpl(app, Injekt.get(), Injekt.get(), history)["web1"])

        // a file list's storage leaves the messenger's history storages when its screen closes
        val controller = Injekt.get<OnlineHistoryController>()
        // historyStorages is read through reflection so that its registered listeners can be
        // counted.
        val online = controller.javaClass.getDeclaredField("historyStorages").apply { isAccessible = true }.get(controller) as Listeners<*>
        val files = AttachmentHistoryStorageImpl("team@x", MsgKindFilterImpl(listOf(MsgKind.FILE)), HistoryStore.CHAT, null,
            Injekt.get(), Injekt.get(), Injekt.get(), Injekt.get())
        files.setListener(object : AttachmentHistoryStorage.Listener {
            override fun onAttachmentsLoaded(chatId: String, added: List<Message>) {}
            override fun onAttachmentsRemoved(chatId: String?, kindFilter: MsgKind?, fromSid: Long, toSid: Long) {}
            override fun onAttachmentAdded(message: Message) {}
            override fun onAttachmentUpdated(message: Message) {}
            override fun onAttachmentRemoved(chatId: String, sid: Long?, localId: String?) {}
            override fun onAttachmentsLoadedCompletely(chatId: String) {}
        })
        // The count is taken while a listener is set, so the drop to held - 1 shows that clearing
        // it removes exactly this storage.
        val held = online._listeners.size
        files.setListener(null)
        assertEquals(held - 1, online._listeners.size)
    }

    /**
     * Idles the main looper and sleeps 50 ms per round until done returns true or 10 seconds pass.
     * Running out of time does not throw; the assertions that follow report it.
     */
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until && !done()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
