package ellevio.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.builtins.nullable
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.dropIndex
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import ellevio.api.JsonDraft
import ellevio.api.toAvatarUri
import ellevio.config.BuildType
import ellevio.messenger.Chat
import ellevio.messenger.ChatMember
import ellevio.messenger.ChatMemberRole
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatType
import ellevio.messenger.Message
import ellevio.messenger.MuteOptions
import ellevio.messenger.WebChatContact
import ellevio.messenger.AccountId
import ellevio.messenger.ChatId
import ellevio.messenger.ChatOptions
import ellevio.messenger.ServerSequence
import ellevio.serialization.LocalJsonDraftSerializer
import ellevio.serialization.json
import ellevio.singletons.Log

internal class ChatDatabase(ctx: Context, databaseName: String) :
    SqliteDbHelper(ctx, databaseName, null, DATABASE_VERSION) {

    /**
     * With a single worker thread, tasks submitted here run one at a time in submission order.
     */
    val queue: ExecutorService = Executors.newSingleThreadExecutor()

    private fun checkTable(db: SQLiteDatabase) {
        // The true argument means IF NOT EXISTS, so checkTable can run on create, upgrade and
        // downgrade alike.
        db.createTable(
            TABLE_NAME, true,
            cId to (TEXT + NOT_NULL + PRIMARY_KEY + UNIQUE),
            cType to (INTEGER + NOT_NULL),
            cNumber to (TEXT + NOT_NULL),
            cTopic to (TEXT + NOT_NULL),
            cDescription to (TEXT + NOT_NULL),
            cAvatarId to (TEXT + NOT_NULL),
            cPresence to (INTEGER + NOT_NULL),
            cCreator to (TEXT + NOT_NULL),
            cCreated to (INTEGER + NOT_NULL),
            cLastRemoteRead to (INTEGER + NOT_NULL),
            cLastRemoteDelivered to (INTEGER + NOT_NULL),
            cLastMyRead to (INTEGER + NOT_NULL),
            cLastMessage to TEXT,
            cDraft to TEXT,
            cAnonymousInfo to TEXT,
            cMutes to TEXT,
            cFlags to INTEGER,
            cOptions to TEXT,
            cJoinLink to TEXT,
            cVksLink to TEXT
        )

        db.createTable(
            TABLE_RUNTIME, true,
            crChatId to (TEXT + NOT_NULL + PRIMARY_KEY + UNIQUE),
            crUnreadCount to (INTEGER + NOT_NULL),
            crLastMention to INTEGER
        )

        db.createTable(
            TABLE_OPTIONS, true,
            coChatId to (TEXT + NOT_NULL + PRIMARY_KEY + UNIQUE),
            coHidePinnedMsg to INTEGER
        )

        db.createTable(
            TABLE_NAME_MEMBERS, true,
            cmChatId to (TEXT + NOT_NULL),
            cmMember to (TEXT + NOT_NULL),
            cmRole to (TEXT + NOT_NULL),
            cmLastRead to (INTEGER + NOT_NULL),
            cmLastDelivered to (INTEGER + NOT_NULL),
            cmNotInChat to (INTEGER + NOT_NULL)
        )

        // Member rows are always deleted or updated by chat id, and this index serves those
        // lookups.
        db.execSQL("CREATE INDEX IF NOT EXISTS \"$cmChatIdIdx\" ON $TABLE_NAME_MEMBERS (\"$cmChatId\" ASC)")
    }

    /**
     * This deletes every row but keeps the tables and the index.
     */
    fun cleanup(db: SQLiteDatabase) {
        db.delete(TABLE_NAME_MEMBERS)
        db.delete(TABLE_RUNTIME)
        db.delete(TABLE_OPTIONS)
        db.delete(TABLE_NAME)
    }

    override fun onCreate(db: SQLiteDatabase) {
        checkTable(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        try {
            if (oldVersion < 19) {
                Log.w(TAG, "dropping all tables, indexes from $databaseName to force to get chats")
                // Passing newVersion + 1 makes onDowngrade see a downgrade, so it drops every
                // table and the index and then recreates the schema.
                onDowngrade(db, newVersion + 1, newVersion)
            }

            // createTable with ifNotExists makes this a no-op for tables that already exist. It
            // only adds missing tables and never adds columns to existing ones.
            checkTable(db)
        } catch (t: Throwable) {
            Log.e(TAG, t)
            // Any failure during the upgrade falls back to dropping and recreating everything,
            // which loses all stored chats.
            onDowngrade(db, newVersion + 1, newVersion)
        }
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only a real downgrade drops data. When oldVersion <= newVersion, this only ensures the
        // schema exists.
        if (oldVersion > newVersion) {
            Log.w(TAG, "dropping all tables, indexes from $databaseName")
            db.dropTable(TABLE_NAME, true)
            db.dropTable(TABLE_NAME_MEMBERS, true)
            db.dropTable(TABLE_RUNTIME, true)
            db.dropTable(TABLE_OPTIONS, true)
            db.dropIndex(cmChatIdIdx, true)
        }
        checkTable(db)
    }

    private var membersList = mutableMapOf<ChatId, ArrayList<ChatMember>>()
    private val memberParser = rowSafeParser {
            chatId: ChatId,
            member: AccountId,
            role: String,
            lastRead: Long,
            lastDelivered: Long,
            notInChat: Long ->

        val member = ChatMember(member, ChatMemberRole.byOrdinal(role), lastRead, lastDelivered, notInChat != 0L)
        val list = membersList[chatId]

        if (list != null) {
            list.add(member)
        } else {
            membersList[chatId] = arrayListOf(member)
        }
        // The parsed list itself is discarded. The real output is the entry added to membersList,
        // grouped by chat id.
        chatId
    }

    class RuntimeInfo(
        val chatId: ChatId,
        val unreadCount: Int,
        val lastMention: Long?
    )
    /**
     * The unread count is read as Long and narrowed to Int.
     */
    private val unreadParser = rowSafeParser {
            chat: ChatId, unread: Long, mention: Long? ->

        RuntimeInfo(
            chat, unread.toInt(), mention
        )
    }

    private val pinnedParser = rowSafeParser {
            chat: ChatId, hide: Long ->

        chat to (hide == 0L)
    }

    /**
     * The map is captured when the parser is built. retrieveAll later replaces membersList with a
     * new map, and this parser keeps the old one.
     */
    private fun chatParser(membersList: Map<ChatId, ArrayList<ChatMember>>) =
        rowSafeParser {
            id: ChatId,
            type: Long,
            number: String,
            topic: String,
            description: String,
            avatar: String,
            presence: Long,
            creator: AccountId,
            created: Long,
            lastRemoteRead: Long,
            lastRemoteDelivered: Long,
            lastMyRead: Long,
            lastMessage: String?,
            draft: String?,
            anonimInfo: String?,
            mutes: String?,
            chatFlags: Long?,
            chatOptions: String?,
            joinLink: String?,
            vksLink: String? ->

            // Parse failures are logged and the value falls back; the dev flag is only read here
            @Suppress("NAME_SHADOWING")
            val lastMessage = if (lastMessage.isNullOrEmpty()) null else try {
                Message.fromJson(lastMessage)
            } catch (e: Exception) {
                Log.w(Message::class.java.name, e)
                BuildType.devFeatures.logs.showValidationExceptions
                null
            }
            @Suppress("NAME_SHADOWING")
            val draft = if (draft.isNullOrEmpty()) null else try {
                json.decodeFromString(
                    LocalJsonDraftSerializer,
                    draft
                )
            } catch (e: Exception) {
                Log.w(JsonDraft::class.java.name, e)
                BuildType.devFeatures.logs.showValidationExceptions
                null
            }

            @Suppress("NAME_SHADOWING")
            val mutes = if (mutes.isNullOrEmpty()) MuteOptions.NO_MUTES else try {
                json.decodeFromString(
                    MuteOptions.serializer().nullable,
                    mutes
                )
            } catch (e: Exception) {
                Log.w(MuteOptions::class.java.name, e)
                BuildType.devFeatures.logs.showValidationExceptions
                null
            } ?: MuteOptions.NO_MUTES

            @Suppress("NAME_SHADOWING")
            val anonInfo = if (anonimInfo.isNullOrEmpty()) null else try {
                json.decodeFromString(
                    WebChatContact.serializer().nullable,
                    anonimInfo
                )
            } catch (e: Exception) {
                Log.w(WebChatContact::class.java.name, e)
                BuildType.devFeatures.logs.showValidationExceptions
                null
            }

            // The flags column is nullable. A NULL value reads as 0, so pinned, public and
            // show-history are all false.
            val flags = chatFlags ?: 0

            id to Chat(
                id,
                ChatType.byOrdinal(type.toInt()),
                number,
                topic,
                description,
                if (avatar.startsWith("https://")) avatar else avatar.toAvatarUri(),
                membersList[id] ?: emptyList(),
                ChatPresence.byOrdinal(presence.toInt()),
                creator,
                created,
                chatOptions,
                flags and FLAG_IS_PUBLIC == FLAG_IS_PUBLIC,
                flags and FLAG_SHOW_PREVIOUS_HISTORY == FLAG_SHOW_PREVIOUS_HISTORY,
                lastRemoteRead,
                lastRemoteDelivered,
                lastMyRead,
                lastMessage,
                draft,
                anonInfo,
                mutes,
                flags and FLAG_PINNED == FLAG_PINNED,
                joinLink,
                vksLink
            )
        }

    private fun loadMembers(db: SQLiteDatabase) {
        try {
            db.select(
                TABLE_NAME_MEMBERS,
                cmChatId, cmMember, cmRole,
                cmLastRead, cmLastDelivered, cmNotInChat
            ).doExec().use {
                it.parseList(memberParser)
            }
        } catch (t: Throwable) {
            Log.e(TAG, "#loadMembers #error $t")
        }
    }

    fun retrieveAll(db: SQLiteDatabase): List<Pair<ChatId, Chat>> {
        val result: List<Pair<ChatId, Chat>> = try {
            // This must run before the chat query, because chatParser looks up each chat's members
            // in the map filled here. If it fails, the error is only logged and chats load with
            // whatever members were read.
            loadMembers(db)

            db.select(
                TABLE_NAME,
                cId, cType, cNumber, cTopic, cDescription, cAvatarId,
                cPresence, cCreator, cCreated, cLastRemoteRead,
                cLastRemoteDelivered, cLastMyRead,
                cLastMessage, cDraft, cAnonymousInfo, cMutes, cFlags, cOptions,
                cJoinLink, cVksLink
            ).doExec().use {
                it.parseList(chatParser(membersList))
            }
        } catch (t: Throwable) {
            // A ClassCastException means a column held a value of an unexpected type. All rows in
            // the four tables are wiped, so the next load starts empty instead of failing the same
            // way again.
            if (t is ClassCastException)
                cleanup(db)

            Log.e(TAG, "#retrieveAll #error $t")
            emptyList()
        }
        // memberParser stores its rows in this map as a side effect. Resetting it here keeps the
        // next retrieveAll from adding every member a second time, and frees the rows once the
        // chats have copied them.
        membersList = mutableMapOf()
        return result
    }

    fun updateChat(db: SQLiteDatabase, chat: Chat): Boolean {
        var result = true
        try {
            // Each flag is a distinct bit, so adding them equals OR-ing them. For example, pinned
            // and public gives 0x1 + 0x4 = 5, and 5 and 0x4 == 0x4 reads back as public.
            val flags =
                (if (chat.pinned == true) FLAG_PINNED else 0L) +
                        (if (chat.isPublic) FLAG_IS_PUBLIC else 0L) +
                        (if (chat.showPreviousHistory) FLAG_SHOW_PREVIOUS_HISTORY else 0L)

            // A missing last message is written as "" rather than NULL. The reader treats empty
            // and NULL alike and yields no message.
            val lastMsg = chat.lastMessage?.toJson() ?: ""

            val draft = chat.draft?.let {
                json.encodeToString(
                    LocalJsonDraftSerializer,
                    it
                )
            }

            val anon = chat.anonymousInfo?.let {
                json.encodeToString(
                    WebChatContact.serializer(),
                    it
                )
            }

            val mutes = json.encodeToString(
                MuteOptions.serializer(),
                chat.mutes
            )

            result =
                db.replaceOrThrow(
                    TABLE_NAME,
                    cId to chat.chatId,
                    cType to chat.type.value,
                    cNumber to chat.number,
                    cTopic to chat.topic,
                    cDescription to chat.description,
                    cAvatarId to chat.avatarUri,
                    cPresence to chat.presence.value,
                    cCreator to chat.creator,
                    cCreated to chat.created,
                    cLastRemoteRead to chat.lastRemoteRead,
                    cLastRemoteDelivered to chat.lastRemoteDelivered,
                    cLastMyRead to chat.lastMyRead,
                    cLastMessage to lastMsg,
                    cDraft to draft,
                    cAnonymousInfo to anon,
                    cMutes to mutes,
                    cFlags to flags,
                    cOptions to chat.options,
                    cJoinLink to chat.joinLink,
                    cVksLink to chat.vksLink
                ) != -1L

            // Member rows carry no unique key, so the old rows are deleted before reinserting to
            // avoid duplicates. A null members list leaves the chat with no member rows.
            result = result && deleteMembers(db, chat.chatId)

            chat.members?.forEach {
                // && short-circuits. After the first failed insert, the remaining members are not
                // inserted.
                result = result && insertMember(db, chat.chatId, it)
            }
        } catch (t: Throwable) {
            Log.e(TAG, "#updateChat #error $t")
            result = false
        }
        return result
    }

    fun updateMarks(
        db: SQLiteDatabase,
        chatId: ChatId,
        newRemoteDelivered: Long,
        newLastMyRead: Long,
        newLastRemoteRead: Long
    ): Boolean = try {
        db.update(TABLE_NAME,
            cLastRemoteDelivered to newRemoteDelivered,
            cLastMyRead to newLastMyRead,
            cLastRemoteRead to newLastRemoteRead
        ).whereSimple("$cId = ?", chatId).exec() != -1
    } catch (t: Throwable) {
        Log.e(TAG, "#updateMarks #error ($chatId, $newRemoteDelivered, $newLastMyRead, $newLastRemoteRead) $t")
        false
    }

    fun updateRemoteDelivered(
        db: SQLiteDatabase,
        chatId: ChatId,
        newRemoteDelivered: Long
    ): Boolean = try {
        db.update(TABLE_NAME, cLastRemoteDelivered to newRemoteDelivered)
            .whereSimple("$cId = ?", chatId).exec() != -1
    } catch (t: Throwable) {
        Log.e(TAG, "#updateRemoteDelivered #error ($chatId) $t")
        false
    }

    fun updateMyRead(
        db: SQLiteDatabase,
        chatId: ChatId,
        newLastMyRead: Long
    ): Boolean = try {
        db.update(TABLE_NAME, cLastMyRead to newLastMyRead)
            .whereSimple("$cId = ?", chatId).exec() != -1
    } catch (t: Throwable) {
        Log.e(TAG, "#updateMyRead #error ($chatId) $t")
        false
    }

    fun updateRemoteRead(
        db: SQLiteDatabase,
        chatId: ChatId,
        newLastRemoteRead: Long
    ): Boolean = try {
        db.update(TABLE_NAME, cLastRemoteRead to newLastRemoteRead)
            .whereSimple("$cId = ?", chatId).exec() != -1
    } catch (t: Throwable) {
        Log.e(TAG, "#updateRemoteRead #error ($chatId) $t")
        false
    }

    fun updateLastMessage(
        db: SQLiteDatabase,
        chatId: ChatId,
        message: Message?
    ): Boolean = try {
        // A null message is written as "", which chatParser reads back as no last message.
        db.update(TABLE_NAME, cLastMessage to (message?.toJson() ?: ""))
            .whereSimple("$cId = ?", chatId).exec() != -1
    } catch (t: Throwable) {
        Log.e(TAG, "#updateChatLastMessage #error ($chatId) $t")
        false
    }

    fun updateDraft(
        db: SQLiteDatabase,
        chatId: ChatId,
        draft: JsonDraft
    ): Boolean = try {
        db.update(TABLE_NAME,
            cDraft to json.encodeToString(
                LocalJsonDraftSerializer,
                draft
            )
        ).whereSimple("$cId = ?", chatId).exec() != -1
    } catch (t: Throwable) {
        Log.e(TAG, "#updateDraft #error ($chatId) $t")
        false
    }

    fun deleteChat(db: SQLiteDatabase, chatId: ChatId): Boolean {
        var result = true
        // The chat row and its members are deleted together. If anything throws,
        // setTransactionSuccessful is skipped and endTransaction rolls both back.
        db.beginTransaction()
        try {
            db.delete(TABLE_NAME, "$cId = ?", arrayOf(chatId))
            result = deleteMembers(db, chatId)

            db.setTransactionSuccessful()
        } catch (t: Throwable) {
            result = false
            Log.e(TAG, "#dropChat #error $t")
        }
        // This is outside the try, so the transaction is closed on both the success path and the
        // failure path.
        db.endTransaction()
        return result
    }

    private fun deleteMembers(db: SQLiteDatabase, chatId: ChatId): Boolean {
        // Errors surface only as exceptions, so the returned value is always true.
        db.delete(TABLE_NAME_MEMBERS, "$cmChatId = ?", arrayOf(chatId))
        return true
    }

    private fun insertMember(db: SQLiteDatabase, chatId: ChatId, member: ChatMember): Boolean =
        db.insertOrThrow(TABLE_NAME_MEMBERS,
            cmChatId to chatId,
            cmMember to member.account,
            cmRole to member.chatRole.value,
            cmLastRead to member.lastRead,
            cmLastDelivered to member.lastDelivered,
            cmNotInChat to member.notInChat
        ) != -1L

    /**
     * This only updates an existing row matched by both chat and member. An unknown member is not
     * inserted.
     */
    fun updateMember(db: SQLiteDatabase, chatId: ChatId, member: ChatMember): Boolean =
        db.update(TABLE_NAME_MEMBERS,
            cmRole to member.chatRole.value,
            cmLastRead to member.lastRead,
            cmLastDelivered to member.lastDelivered,
            cmNotInChat to member.notInChat
        ).whereSimple("$cmChatId = ? AND $cmMember = ?", chatId, member.account).exec() != -1

    /**
     * crChatId is the primary key, so replace keeps exactly one runtime row per chat. A null
     * mentionSid is stored as NULL.
     */
    fun updateRuntimeInfo(
        db: SQLiteDatabase,
        chatId: ChatId,
        unreadCount: Int,
        mentionSid: ServerSequence?
    ) {
        try {
            db.replaceOrThrow(
                TABLE_RUNTIME,
                crChatId to chatId,
                crUnreadCount to unreadCount,
                crLastMention to mentionSid
            )
        } catch (t: Throwable) {
            Log.e(TAG, "#updateLastMention #error ($chatId) $t")
        }
    }

    fun deleteRuntimeInfo(db: SQLiteDatabase, chatId: ChatId) {
        try {
            db.delete(TABLE_RUNTIME, "$crChatId = ?", arrayOf(chatId))
        } catch (t: Throwable) {
            Log.e(TAG, "#deleteRuntimeInfo #error ($chatId) $t")
        }
    }

    fun retrieveAllRuntimeInfo(db: SQLiteDatabase): List<RuntimeInfo> {
        return try {
            db.select(TABLE_RUNTIME, crChatId, crUnreadCount, crLastMention)
                .doExec().use { it.parseList(unreadParser) }
        } catch (t: Throwable) {
            Log.e(TAG, "#retrieveAllRuntimeInfo #error $t")
            emptyList()
        }
    }

    fun retrieveAllShowPinnedMessages(db: SQLiteDatabase): Map<ChatId, Boolean> {
        return try {
            db.select(TABLE_OPTIONS, coChatId, coHidePinnedMsg)
                .doExec().use { it.parseList(pinnedParser).toMap() }
        } catch (t: Throwable) {
            Log.e(TAG, "#retrieveAllShowPinnedMessages #error $t")
            emptyMap()
        }
    }

    fun updateShowPinnedMessages(db: SQLiteDatabase, chatId: ChatId, show: Boolean) {
        // TABLE_OPTIONS holds a row only for chats whose pinned message is hidden, stored as 1.
        // Showing it again removes the row, so an absent chat means the default.
        if (show) {
            deleteShowPinnedMessages(db, chatId)
        } else {
            try {
                db.replaceOrThrow(
                    TABLE_OPTIONS,
                    coChatId to chatId,
                    coHidePinnedMsg to 1
                )
            } catch (t: Throwable) {
                Log.e(TAG, "#updateShowPinnedMessages #error ($chatId) $t")
            }
        }
    }

    fun deleteShowPinnedMessages(db: SQLiteDatabase, chatId: ChatId) {
        try {
            db.delete(TABLE_OPTIONS, "$coChatId = ?", arrayOf(chatId))
        } catch (t: Throwable) {
            Log.e(TAG, "#deleteShowPinnedMessages #error ($chatId) $t")
        }
    }

    companion object {
        private val TAG = ChatDatabase::class.java.name

        private const val TABLE_NAME = "chats"
        private const val TABLE_RUNTIME = "runtime"
        private const val cId = "id"
        private const val cType = "type"
        private const val cNumber = "number"
        private const val cTopic = "topic"
        private const val cDescription = "description"
        private const val cAvatarId = "avatar"
        private const val cPresence = "presence"
        private const val cCreator = "creator"
        private const val cCreated = "created"
        private const val cLastRemoteRead = "read"
        private const val cLastRemoteDelivered = "delivered"
        private const val cLastMyRead = "read_my"
        private const val cLastMessage = "last_msg"
        private const val cDraft = "draft"
        private const val cAnonymousInfo = "anon_info"
        private const val cMutes = "mutes"
        private const val cFlags = "flags"
        private const val cOptions = "options"
        private const val cJoinLink = "join_link"
        private const val cVksLink = "vks_link"

        private const val crChatId = "chat"
        private const val crUnreadCount = "unread"
        private const val crLastMention = "mention"

        private const val TABLE_NAME_MEMBERS = "members"
        private const val cmChatId = "chat"
        /**
         * The member, runtime and options tables all name their chat column "chat". The index name
         * is dropped separately in onDowngrade.
         */
        private const val cmChatIdIdx = "idxChat"
        private const val cmMember = "member"
        private const val cmRole = "role"
        private const val cmLastRead = "read"
        private const val cmLastDelivered = "delivered"
        private const val cmNotInChat = "not_in_chat"

        private const val FLAG_PINNED = 0x1L
        private const val FLAG_SHOW_PREVIOUS_HISTORY = 0x2L
        private const val FLAG_IS_PUBLIC = 0x4L

        private const val TABLE_OPTIONS = "options"
        private const val coChatId = "chat"
        private const val coHidePinnedMsg = "hide_pinned_msg"

        /**
         * onUpgrade drops data only below 19. After raising this, any new column needs its own
         * migration, because checkTable leaves existing tables unchanged.
         */
        private const val DATABASE_VERSION = 19
    }
}
