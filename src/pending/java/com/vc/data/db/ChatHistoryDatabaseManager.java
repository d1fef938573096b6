/*
 * Stores one-to-one and group chat messages in the SQLite table chat_history, and tracks in
 * chat_pages which chat pages each owner has open and when each was last shown. Group rows carry
 * multi_recipient 1 and are keyed by chat_id; one-to-one rows carry 0 and are keyed by the other
 * user's id, which is nearly always compared with COLLATE NOCASE. Most public methods fetch the
 * shared open helper through getChatDbHelper and return an empty, zero or null result when it is
 * missing. getOpenedChats, saveOpenedChats and closeEmptyChatPages together rebuild, persist and
 * prune the list of open pages, while getMessages merges the latest message per peer and per group
 * chat.
 */
package com.vc.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.vc.app.App;
import com.vc.data.chat.ChatMessage;
import com.vc.data.chat.ChatPage;
import com.vc.data.enums.NotifyVisibilityType;
import com.vc.data.metadata.databases.ChatsHistory.Tables.ChatHistoryTable;
import com.vc.data.metadata.databases.ChatsHistory.Tables.ChatPageTable;
import com.vc.interfaces.IChatHistoryDatabaseManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds no instance state beyond constants, so every result comes straight from the database and
 * separate instances behave the same; the lifecycle methods below have nothing to set up or tear
 * down.
 */
public class ChatHistoryDatabaseManager implements IChatHistoryDatabaseManager {
    private static final String TAG = "ChatHistoryDatabaseManager";
    private static final boolean PRINT_LOG = false;
    /**
     * Projection with a single aggregate column; callers read the count at cursor index 0.
     */
    private static final String[] COUNT_COLUMN_ARR = new String[] {"count(_id)"};
    private static final String[] ID_COLUMN_ARR = new String[] {"_id"};

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Single placeholder, filled with the row id converted to a string.
     */
    private static final String SELECTION_ROW_ID = "_id = ?";
    /**
     * Boolean flags are matched and bound through these string constants, because selection
     * arguments and execSQL bind lists here are built from strings.
     */
    private static final String ONE = "1";
    private static final String ZERO = "0";

    /**
     * Builds a SQLite "LIMIT offset,count" clause that skips position rows and returns one; for
     * example position 5 gives "5,1", the sixth row in the chosen order.
     */
    private static final String LIMIT_FORMAT = "%s,1";

    private static final String COUNT_COLUMN = "count(_id)";
    /**
     * In SQLite, when max() is the only aggregate, bare columns in the same result row come from
     * the row holding that maximum, so queries using this also get the message text of the newest
     * row in each group.
     */
    private static final String CHAT_HISTORY_MESSAGE_MAX_DATE = "max(date_message)";
    /**
     * Qualified with the table name so the column stays unambiguous in getOpenedChats, where
     * chat_history is joined with chat_pages.
     */
    private static final String CHAT_HISTORY_COUNT = "count(" + ChatHistoryTable.FullColumnName._ID + ")";

    /**
     * Configure, start and stop are all empty; the manager has no resources of its own to prepare
     * or release.
     */
    @Override
    public void configureManager() {

    }

    @Override
    public void startManager() {

    }

    @Override
    public void stopManager() {

    }


    /**
     * Looked up on every call with the application context; each caller checks the result for null
     * before touching the database.
     */
    private ChatHistoryDatabaseOpenHelper getChatDbHelper() {
        return ChatHistoryDatabaseOpenHelper.getInstance(App.getAppContext());
    }

    /**
     * Counts chat_history rows matching the caller's selection; gives 0 when the helper is missing
     * or no row comes back.
     */
    @Override
    public int getMsgsCount(String selection, String[] selectionArgs) {
        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return 0;
        }

        int result = 0;
        Cursor cursor = null;
        try {
            cursor = chatDbHelper.getReadableDatabase().query(
                    "chat_history",
                    COUNT_COLUMN_ARR,
                    selection,
                    selectionArgs, null, null, null, null);


            // An ungrouped count query yields one row, but the guard keeps the result at 0 if the
            // cursor is empty.
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } finally {
            // Closed in finally so the cursor is released even when the query or read throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns an open cursor of matching _id values, oldest message first; the caller owns it and
     * must close it, and null comes back when the helper is missing.
     */
    @Override
    public Cursor getMsgsIds(String selection, String[] selectionArgs) {
        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return null;
        }

        return chatDbHelper.getReadableDatabase()
                .query("chat_history", ID_COLUMN_ARR, selection, selectionArgs, null, null,
                        "date_message ASC", null);

    }

    /**
     * Same as the five-argument form with ascending date order, so position 0 is the oldest
     * matching message.
     */
    @Override
    public Cursor getChatHistoryRow(String[] projection, String selection,
                                    String[] selectionArgs, int position) {
        return getChatHistoryRow(projection, selection, selectionArgs, position, false);
    }

    /**
     * Returns a cursor with at most one row: the message at zero-based position in date order,
     * newest first when descending is true; the caller closes it.
     */
    @Override
    public Cursor getChatHistoryRow(String[] projection, String selection,
                                    String[] selectionArgs, int position, boolean descending) {
        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return null;
        }

        // For example position 0 gives "0,1" (first row) and position 3 gives "3,1" (fourth row).
        String limit = String.format(LIMIT_FORMAT, position);

        String orderDirection = descending
                ? "date_message DESC"
                : "date_message ASC";

        return chatDbHelper.getReadableDatabase()
                .query("chat_history",
                        projection,
                        selection,
                        selectionArgs,
                        null, null, orderDirection, limit
                );
    }

    /**
     * Returns an open cursor over the rows whose _id equals rowId, projected to the given columns;
     * the caller closes it, and null comes back when the helper is missing.
     */
    @Override
    public Cursor getChatHistoryRow(String[] projection, long rowId) {
        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return null;
        }

        return chatDbHelper.getReadableDatabase()
                .query("chat_history",
                        projection,
                        SELECTION_ROW_ID,
                        new String[]{String.valueOf(rowId)},
                        null, null,
                        "date_message ASC",
                        null
                );
    }

    /**
     * Inserts one message row: a null date becomes the current time, a null chat id becomes an
     * empty string, and unread messages get the app-and-status-bar notification type while read
     * ones get NONE. message must not be null, because it is compared with equals to set the
     * buzzed flag.
     */
    @Override
    public void addMsgToHistory(final String userIdFrom, final String userIdTo, final String message,
                                Long date, boolean isIncoming, boolean isAlreadyRead,
                                boolean isSent, boolean isMultiRecipient, String chatId) {
        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return;
        }

        // Stored as an empty string, so rows written here never hold a null chat_id.
        chatId = chatId == null ? "" : chatId;
        int notificationType;
        // Read state chooses the notification level: already read means no notification, unread
        // means one in both the app and the status bar.
        if (isAlreadyRead) {
            notificationType = NotifyVisibilityType.NONE.toInt();
        } else {
            notificationType = NotifyVisibilityType.APP_AND_STATUS_BAR.toInt();
        }

        ContentValues cv = new ContentValues();
        if (date == null) {
            date = System.currentTimeMillis();
        }

        cv.put("userid_from", userIdFrom);
        cv.put("userid_to", userIdTo);
        cv.put("message", message);
        cv.put("date_message", date);
        cv.put("already_read", isAlreadyRead);
        cv.put("notify_type", notificationType);
        cv.put("sent", isSent);
        // The table records direction as outgoing, the inverse of the isIncoming argument.
        cv.put("outgoing", !isIncoming);
        cv.put("multi_recipient", isMultiRecipient);
        cv.put("chat_id", chatId);
        // A message whose text is exactly ":!:" is stored as a buzz.
        cv.put("buzzed", message.equals(":!:"));

        final SQLiteDatabase database = chatDbHelper.getWritableDatabase();

        database.insert("chat_history", null, cv);
    }

    /**
     * Sets the buzzed flag on every one-to-one row the buddy sent or received, matching ids
     * case-insensitively, and returns the number of rows changed. A missing helper returns 0
     * before the null check, so a null buddyId only throws once the helper exists.
     */
    @Override
    public int setChatBuzzed(String buddyId, boolean buzzed) {
        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return 0;
        }

        if (buddyId == null) {
            throw new IllegalArgumentException();
        }

        ContentValues cv = new ContentValues();
        cv.put("buzzed", buzzed);

        String selection = "multi_recipient = ? AND (userid_to COLLATE NOCASE = ? OR userid_from COLLATE NOCASE = ?)";

        // Placeholders in order: one-to-one flag, then the buddy id twice for the recipient and
        // the sender comparisons.
        String[] selectionArgs = new String[]{
                ZERO,
                buddyId,
                buddyId
        };

        return chatDbHelper.getWritableDatabase().update(
                "chat_history",
                cv,
                selection,
                selectionArgs);
    }

    /**
     * Marks a conversation read, clears its buzz flag and sets its notification type to NONE,
     * returning the count of updated rows. Group pages match by chat_id; one-to-one pages match
     * rows where the interlocutor is sender or recipient. ownerId must be non-null but does not
     * narrow the update.
     */
    @Override
    public int markChatAsRead(String ownerId, ChatPage chatPage) {
        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return 0;
        }

        if (ownerId == null) {
            throw new IllegalArgumentException();
        }
        if (chatPage == null) {
            throw new IllegalArgumentException();
        }

        ContentValues cv = new ContentValues();
        cv.put("already_read", true);
        cv.put("buzzed", false);
        cv.put("notify_type", NotifyVisibilityType.NONE.toInt());

        String selection;

        String[] selectionArgs;
        StringBuilder builder = new StringBuilder();
        // The group branch keys on chat_id alone; the one-to-one branch needs the interlocutor
        // twice, once per direction.
        if (chatPage.isMultiRecipient) {
            builder.append("multi_recipient = ? AND chat_id = ?");
            selectionArgs = new String[]{"1", chatPage.chatId};
        } else {
            builder.append("multi_recipient = ? AND (userid_to COLLATE NOCASE = ? OR userid_from COLLATE NOCASE = ?)");
            selectionArgs = new String[]{"0", chatPage.interlocutorId, chatPage.interlocutorId};

        }
        selection = builder.toString();

        return chatDbHelper.getWritableDatabase().update(
                "chat_history",
                cv,
                selection,
                selectionArgs);
    }

    /**
     * Deletes a conversation's messages. For a group it removes rows with that chat_id in which
     * the owner is sender or recipient; for one-to-one it removes messages in both directions
     * between owner and interlocutor, of either kind.
     */
    @Override
    public void deleteChat(String ownerId, ChatPage chatPage) {
        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return;
        }

        if (ownerId == null) {
            throw new IllegalArgumentException();
        }
        if (chatPage == null) {
            throw new IllegalArgumentException();
        }

        String selection;

        String[] selectionArgs;
        if (chatPage.isMultiRecipient) {
            selection = "chat_id = ? AND (userid_to COLLATE NOCASE = ? OR userid_from COLLATE NOCASE = ?)";

            selectionArgs = new String[]{
                    chatPage.chatId,
                    ownerId,
                    ownerId
            };
        } else {
            // The two parenthesized pairs cover owner-to-interlocutor and interlocutor-to-owner;
            // the argument order below has to match them pair by pair.
            selection = "(userid_from COLLATE NOCASE = ? AND userid_to COLLATE NOCASE = ?) OR "
                    + "(userid_from COLLATE NOCASE = ? AND userid_to COLLATE NOCASE = ?)";

            selectionArgs = new String[]{
                    ownerId,
                    chatPage.interlocutorId,
                    chatPage.interlocutorId,
                    ownerId
            };
        }

        chatDbHelper.getWritableDatabase().delete(
                "chat_history",
                selection,
                selectionArgs);
    }

    /**
     * Deletes every message the owner sent or received, group and one-to-one alike; a null ownerId
     * throws only after the helper is found.
     */
    @Override
    public void deleteAllChats(String ownerId) {
        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return;
        }

        if (ownerId == null) {
            throw new IllegalArgumentException();
        }

        String selection = "(userid_from COLLATE NOCASE = ? OR userid_to COLLATE NOCASE = ?)";


        String[] selectionArgs = new String[]{
                ownerId, ownerId
        };

        chatDbHelper.getWritableDatabase().delete(
                "chat_history",
                selection,
                selectionArgs);
    }

    /**
     * Builds the owner's page list in two passes. First, unread messages to the owner are grouped
     * per sender (one-to-one) or per chat_id (group), each group becoming a page dated now with
     * its unread count. Second, open pages from chat_pages are added newest first, up to limit
     * minus the first pass's size, skipping keys already present. Skipped pages' last-shown dates
     * then raise the matching first-pass dates when later.
     */
    @Override
    public ArrayList<ChatPage> getOpenedChats(String ownerId, int limit, boolean multiRecipient) {
        // Taken once, so every page built from unread messages shares the same date.
        long time = System.currentTimeMillis();
        // Holds chat ids for groups and sender ids for one-to-one, so the second pass can avoid
        // duplicate pages.
        Set<String> interlocutorsOrChatIds = new HashSet<>();
        ArrayList<ChatPage> resultChatList = new ArrayList<>();

        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return resultChatList;
        }

        String multiRecipientString = multiRecipient ? ONE : ZERO;
        // Unread rows of the requested kind whose recipient is the owner.
        String selection = ChatHistoryTable.FullColumnName.IS_READED + " = ? and " +
                ChatHistoryTable.FullColumnName.IS_MULTI_RECIPIENT + " = ? and " +
                ChatHistoryTable.FullColumnName.RECIPIENT_ID + " COLLATE NOCASE = ?";
        String[] selectionArgs = new String[]{
                ZERO, multiRecipientString, ownerId
        };
        // One row per chat for groups and one per sender, case-insensitively, for one-to-one
        // chats.
        String groupBy = multiRecipient
                ? ChatHistoryTable.FullColumnName.CHAT_ID
                : ChatHistoryTable.FullColumnName.SENDER_ID + " COLLATE NOCASE";
        String[] columns = multiRecipient
                ? new String[]{ChatHistoryTable.FullColumnName.SENDER_ID, ChatHistoryTable.FullColumnName.CHAT_ID,
                CHAT_HISTORY_COUNT, ChatPageTable.FullColumnName.CHAT_TITLE}
                : new String[]{ChatHistoryTable.FullColumnName.SENDER_ID, ChatHistoryTable.FullColumnName.CHAT_ID,
                CHAT_HISTORY_COUNT};
        // The outer join keeps group chats that have no chat_pages row; their title column reads
        // null and becomes an empty string below.
        String tablesJoin = multiRecipient
                ? "chat_history LEFT OUTER JOIN chat_pages ON " + ChatHistoryTable.FullColumnName.CHAT_ID + " = "
                + ChatPageTable.FullColumnName.CHAT_ID
                : "chat_history";
        Cursor cursor = null;
        try {
            cursor = chatDbHelper.getReadableDatabase().query(tablesJoin, columns, selection, selectionArgs,
                    groupBy, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    String userIdFrom = cursor.getString(0);
                    String chatId = cursor.getString(1);
                    int unreadCount = cursor.getInt(2);
                    // Index 3 exists only in the group projection, which is why it is read only in
                    // that case.
                    String chatTitle = multiRecipient ? cursor.getString(3) : null;
                    String key = multiRecipient ? chatId : userIdFrom;
                    chatTitle = chatTitle == null ? "" : chatTitle;

                    ChatPage chatPage = new ChatPage(userIdFrom, chatId, time, multiRecipient, unreadCount, chatTitle);
                    resultChatList.add(chatPage);
                    interlocutorsOrChatIds.add(key);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Second pass: the owner's open pages of the same kind, most recently shown first.
        multiRecipientString = multiRecipient ? "1" : "0";
        selection = "page_opened = ? AND multi_recipient = ? AND page_owner_id COLLATE NOCASE = ?";
        selectionArgs = new String[]{"1", multiRecipientString, ownerId};
        groupBy = null;
        String sortOrder = "page_date_last_showing DESC";
        columns = new String[]{"page_interlocutor_id", "chat_id", "page_date_last_showing", "chat_title"};
        List<Pair<String, Long>> chatPageInterlocutorIdsDates = new ArrayList<>();

        // Counts the pages still allowed after the first pass; for example limit 10 with 3 unread
        // conversations gives "7", and a full first pass gives "0", which adds nothing.
        String limitStr = String.valueOf(limit - resultChatList.size());


        try {
            cursor = chatDbHelper.getReadableDatabase().query(
                    "chat_pages",
                    columns, selection, selectionArgs, groupBy, null, sortOrder, limitStr);

            if (cursor.moveToFirst()) {
                do {
                    String userIdFrom = cursor.getString(0);
                    String chatId = cursor.getString(1);
                    long dateLastShowing = cursor.getLong(2);
                    String key = multiRecipient ? chatId : userIdFrom;
                    String chatTitle = cursor.getString(3);

                    // A key already seen from unread messages is not added again; its last-shown
                    // date is kept for the merge below.
                    if (!interlocutorsOrChatIds.contains(key)) {
                        interlocutorsOrChatIds.add(key);
                        ChatPage chatPage = new ChatPage(userIdFrom, chatId, dateLastShowing, multiRecipient, chatTitle);
                        resultChatList.add(chatPage);
                    } else {
                        chatPageInterlocutorIdsDates.add(new Pair<>(key, dateLastShowing));
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Each remembered date goes to the first page with the same key (chat id for groups,
        // interlocutor compared case-insensitively otherwise) and replaces its date only if later.
        // For example an unread page dated T whose stored page was shown at T plus 10000 ms, as
        // openChat writes, ends up dated T plus 10000.
        for (Pair<String, Long> pairInterlocutorIdDate : chatPageInterlocutorIdsDates) {
            for (ChatPage chatPage : resultChatList) {
                if (multiRecipient
                        ? pairInterlocutorIdDate.first.equals(chatPage.chatId)
                        : chatPage.interlocutorId.equalsIgnoreCase(pairInterlocutorIdDate.first)) {
                    if (chatPage.getDate() < pairInterlocutorIdDate.second) {
                        chatPage.setDate(pairInterlocutorIdDate.second);
                    }
                    break;
                }
            }
        }

        return resultChatList;
    }

    /**
     * Persists a list of pages as the owner's open pages. Empty input or an empty owner returns
     * without writing; a group page without chat id or a one-to-one page without interlocutor id
     * throws before any write. Existing rows are rewritten by one UPDATE per kind, missing rows
     * are inserted, and the writes commit together in one transaction.
     */
    @Override
    public void saveOpenedChats(String ownerId, List<ChatPage> chatPageList) {
        // Checked before the helper lookup, so an empty list never touches the database.
        if (chatPageList.size() == 0) {
            return;
        }

        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return;
        }

        if (TextUtils.isEmpty(ownerId)) {
            return;
        }

        List<ChatPage> chatsList = new ArrayList<>();
        List<ChatPage> conferencesList = new ArrayList<>();

        for (ChatPage chatPage : chatPageList) {
            if (chatPage.isMultiRecipient) {
                if (TextUtils.isEmpty(chatPage.chatId)) {
                    throw new IllegalArgumentException("chat page = " + chatPage);
                }
                conferencesList.add(chatPage);
            } else {
                if (TextUtils.isEmpty(chatPage.interlocutorId)) {
                    throw new IllegalArgumentException("chat page = " + chatPage);
                }
                chatsList.add(chatPage);
            }
        }

        // Each builder returns INVALID when its list is empty, which makes the execution below
        // skip that statement.
        SimpleSqlQuery updateChatsPagesInfoQuery = getUpdateSingleRecipientSql(ownerId, chatsList);
        SimpleSqlQuery updateConferencesInfoQuery = getUpdateMultiRecipientSql(ownerId, conferencesList);

        Set<String> existingInterlocutorIds = new HashSet<>();
        Set<String> existingChatIds = new HashSet<>();
        // Reads the rows already stored for the owner, open or closed, so only pages without a row
        // are inserted.
        getExistPageInfo(ownerId, chatDbHelper, existingInterlocutorIds, existingChatIds);

        List<ContentValues> insertChatsPagesInfo = new ArrayList<>();

        for (int i = 0; i < chatPageList.size(); i++) {
            // A page is new when its key, interlocutor id for one-to-one or chat id for groups, is
            // missing from the matching set.
            if ((!chatPageList.get(i).isMultiRecipient && !existingInterlocutorIds.contains(chatPageList.get(i).interlocutorId)) ||
                    (chatPageList.get(i).isMultiRecipient && !existingChatIds.contains(chatPageList.get(i).chatId))) {

                ContentValues cv = new ContentValues();
                cv.put("page_owner_id", ownerId);
                cv.put("page_interlocutor_id", chatPageList.get(i).interlocutorId);
                cv.put("chat_id", chatPageList.get(i).chatId);
                cv.put("multi_recipient", chatPageList.get(i).isMultiRecipient);
                cv.put("page_date_last_showing", chatPageList.get(i).getDate());
                cv.put("page_opened", true);
                insertChatsPagesInfo.add(cv);
            }
        }

        // The class-wide lock serializes this block across all instances in the process, and the
        // transaction makes the updates and inserts commit together or roll back when an exception
        // skips setTransactionSuccessful.
        synchronized (ChatHistoryDatabaseManager.class) {
            SQLiteDatabase db = chatDbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                if (updateChatsPagesInfoQuery.isValid()) {
                    db.execSQL(updateChatsPagesInfoQuery.sql, updateChatsPagesInfoQuery.bindArgs);
                }

                if (updateConferencesInfoQuery.isValid()) {
                    db.execSQL(updateConferencesInfoQuery.sql, updateConferencesInfoQuery.bindArgs);
                }

                for (ContentValues cv : insertChatsPagesInfo) {
                    // With CONFLICT_IGNORE, a row that would break a table constraint is skipped
                    // rather than aborting the transaction.
                    db.insertWithOnConflict("chat_pages", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns the given pages that still have at least one message in chat_history and marks the
     * owner's other listed pages closed in chat_pages. An empty owner, or a missing helper, yields
     * an empty list with no update.
     */
    @Override
    public List<ChatPage> closeEmptyChatPages(String ownerId, List<ChatPage> chatPageList) {
        List<ChatPage> chatPageListResultState = new ArrayList<>();
        if (TextUtils.isEmpty(ownerId)) {
            return chatPageListResultState;
        }

        HashSet<String> chatIds = new HashSet<>();
        HashSet<String> interlocutorIds = new HashSet<>();
        // Fills both sets from one grouped history query; ids absent from them belong to pages
        // without messages.
        getNotEmptyChatSets(ownerId, chatPageList, chatIds, interlocutorIds);

        ArrayList<String> emptyChats = new ArrayList<>();
        ArrayList<String> emptyUsers = new ArrayList<>();
        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return chatPageListResultState;
        }

        for (ChatPage chatPage : chatPageList) {
            if (chatPage.isMultiRecipient) {
                if (!chatIds.contains(chatPage.chatId)) {
                    emptyChats.add(chatPage.chatId);
                } else {
                    chatPageListResultState.add(chatPage);
                }
            } else {
                if (!interlocutorIds.contains(chatPage.interlocutorId)) {
                    emptyUsers.add(chatPage.interlocutorId);
                } else {
                    chatPageListResultState.add(chatPage);
                }
            }
        }

        StringBuilder selection = new StringBuilder();
        List<String> selectionArgs = new ArrayList<>();

        // Base filter on open pages of this owner; id filters follow. For emptyChats [c1] and
        // emptyUsers [u1, u2] the result reads "page_opened = ? AND page_owner_id COLLATE NOCASE =
        // ? AND (chat_id IN(?) OR page_interlocutor_id COLLATE NOCASE IN(?, ?))" with arguments
        // "1", owner, c1, u1, u2.
        selection.append("page_opened = ? AND page_owner_id COLLATE NOCASE = ?");
        selectionArgs.add("1");
        selectionArgs.add(ownerId);
        boolean needToCloseEmptyChatPages = false;
        if (emptyChats.size() > 0) {
            String[] array = emptyChats.toArray(new String[emptyChats.size()]);

            selection.append(" AND (");
            selection.append("chat_id IN(?");
            selectionArgs.add(array[0]);

            for (int i = 1; i < array.length; i++) {
                selection.append(", ?");
                selectionArgs.add(array[i]);
            }
            selection.append(")");
            // The group bracket is closed here only when no interlocutor clause will follow to
            // close it.
            if (emptyUsers.size() == 0) {
                selection.append(")");
            }
            needToCloseEmptyChatPages = true;
        }
        if (emptyUsers.size() > 0) {
            String[] array = emptyUsers.toArray(new String[emptyUsers.size()]);
            // With both lists present the interlocutor test is ORed inside the opened bracket;
            // otherwise it is simply ANDed to the base filter.
            if (emptyChats.size() > 0) {
                selection.append(" OR ");
            } else {
                selection.append(" AND ");
            }
            selection.append("page_interlocutor_id COLLATE NOCASE IN(?");
            selectionArgs.add(array[0]);

            for (int i = 1; i < array.length; i++) {
                selection.append(", ?");
                selectionArgs.add(array[i]);
            }
            selection.append(")");
            if (emptyChats.size() > 0) {
                selection.append(")");
            }
            needToCloseEmptyChatPages = true;
        }

        // Without this check an update using only the base filter would close every open page of
        // the owner, so nothing is written when no empty page was found.
        if (needToCloseEmptyChatPages) {
            ContentValues cv = new ContentValues();
            cv.put("page_opened", false);

            String selectionStr = selection.toString();
            String[] selectionArgsArr = selectionArgs.toArray(new String[selectionArgs.size()]);
            chatDbHelper.getWritableDatabase().update("chat_pages", cv, selectionStr, selectionArgsArr);
        }

        return chatPageListResultState;
    }

    /**
     * Fills chatIds with group chat ids that have messages and interlocutorIds with both ends of
     * each one-to-one conversation between the owner and the listed peers, then drops the owner.
     * The page validation matches saveOpenedChats, and an empty list or missing helper leaves both
     * sets untouched.
     */
    private void getNotEmptyChatSets(String ownerId, List<ChatPage> chatPageList, HashSet<String> chatIds, HashSet<String> interlocutorIds) {
        if (chatPageList.size() == 0) {
            return;
        }

        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return;
        }

        List<ChatPage> chatsList = new ArrayList<>();
        List<ChatPage> conferencesList = new ArrayList<>();

        for (ChatPage chatPage : chatPageList) {
            if (chatPage.isMultiRecipient) {
                if (TextUtils.isEmpty(chatPage.chatId)) {
                    throw new IllegalArgumentException("chat page = " + chatPage);
                }
                conferencesList.add(chatPage);
            } else {
                if (TextUtils.isEmpty(chatPage.interlocutorId)) {
                    throw new IllegalArgumentException("chat page = " + chatPage);
                }
                chatsList.add(chatPage);
            }
        }

        String[] chatsHistoryColumns = {
                "chat_id",
                "userid_to",
                "userid_from",
                "multi_recipient",
                COUNT_COLUMN
        };

        StringBuilder selection = new StringBuilder();
        List<String> selectionArgs = new ArrayList<>();

        String selectionStr;
        String[] selectionArgsArr;

        if (chatsList.size() > 0) {
            // For peers a and b this builds "(multi_recipient = ? AND ((userid_from COLLATE NOCASE
            // IN (?, ?) AND userid_to COLLATE NOCASE = ?) OR (userid_from COLLATE NOCASE = ? AND
            // userid_to COLLATE NOCASE IN (?, ?))))" with arguments "0", a, b, owner, owner, a, b,
            // covering both directions.
            selection.append("(multi_recipient = ? AND ((userid_from COLLATE NOCASE IN (?");

            selectionArgs.add(ZERO);
            selectionArgs.add(chatsList.get(0).interlocutorId);

            for (int i = 1; i < chatsList.size(); i++) {
                selection.append(", ?");
                selectionArgs.add(chatsList.get(i).interlocutorId);
            }

            selection.append(") AND userid_to COLLATE NOCASE = ?) OR (userid_from COLLATE NOCASE = ? AND userid_to COLLATE NOCASE IN (?");

            selectionArgs.add(ownerId);
            selectionArgs.add(ownerId);
            selectionArgs.add(chatsList.get(0).interlocutorId);

            for (int i = 1; i < chatsList.size(); i++) {
                selection.append(", ?");
                selectionArgs.add(chatsList.get(i).interlocutorId);
            }

            selection.append(")))")
                    .append(")");
        }

        // The group clause is ORed onto the one-to-one clause when both exist; its arguments are
        // "1" followed by the chat ids.
        if (conferencesList.size() > 0) {
            if (selection.length() > 0) {
                selection.append(" OR ");
            }

            selection.append("(")
                    .append("multi_recipient").append(" = ? AND ");

            selectionArgs.add(ONE);

            selection.append("chat_id")
                    .append(" IN (?");

            selectionArgs.add(conferencesList.get(0).chatId);

            for (int i = 1; i < conferencesList.size(); i++) {
                selection.append(", ?");
                selectionArgs.add(conferencesList.get(i).chatId);
            }

            selection.append("))");
        }

        if (selectionArgs.size() == 0) {
            selectionStr = null;
            selectionArgsArr = null;
        } else {
            selectionStr = selection.toString();
            selectionArgsArr = selectionArgs.toArray(new String[selectionArgs.size()]);
        }
        // Grouping yields one row per distinct conversation key, so each conversation is reported
        // once however many messages it holds.
        String groupBy = "multi_recipient,chat_id,userid_to COLLATE NOCASE,userid_from COLLATE NOCASE";
        Cursor cursor = null;
        try {
            cursor = chatDbHelper.getReadableDatabase()
                    .query("chat_history", chatsHistoryColumns, selectionStr, selectionArgsArr,
                            groupBy, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    // Column 3 is multi_recipient: group rows contribute their chat id, one-to-one
                    // rows both user ids.
                    if (cursor.getInt(3) == 1) {
                        chatIds.add(cursor.getString(0));
                    } else {
                        String userIdTo = cursor.getString(1);
                        String userIdFrom = cursor.getString(2);
                        // Both ends are added because either may be the peer; the owner id picked
                        // up this way is removed after the loop.
                        interlocutorIds.add(userIdTo);
                        interlocutorIds.add(userIdFrom);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        interlocutorIds.remove(ownerId);
    }

    /**
     * Reads every chat_pages row of the owner, open or closed, and sorts its ids into the group
     * and one-to-one sets by the multi_recipient column.
     */
    private void getExistPageInfo(String ownerId, ChatHistoryDatabaseOpenHelper chatDbHelper, Set<String> existingInterlocutorIds, Set<String> existingChatIds) {
        String[] selectionArgs = new String[]{ownerId};
        String[] columns = {"page_interlocutor_id", "chat_id", "multi_recipient"};
        Cursor cursor = null;

        try {
            cursor = chatDbHelper.getReadableDatabase().query("chat_pages", columns,
                    "page_owner_id COLLATE NOCASE = ?", selectionArgs,
                    null, null, "page_date_last_showing desc", null);

            if (cursor.moveToFirst()) {
                do {
                    String addedChatInterlocutorId = cursor.getString(0);
                    String addedChatChatId = cursor.getString(1);
                    int addedChatMultiRecipient = cursor.getInt(2);
                    if (addedChatMultiRecipient == 1) {
                        existingChatIds.add(addedChatChatId);
                    } else {
                        existingInterlocutorIds.add(addedChatInterlocutorId);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds one UPDATE for the owner's group pages. For c1 dated 100 and c2 dated 200 the SQL is
     * "UPDATE chat_pages SET page_date_last_showing = CASE chat_id WHEN ? THEN ? WHEN ? THEN ?
     * END, page_opened = CASE WHEN chat_id IN (?, ?) THEN ? ELSE ? END WHERE page_owner_id COLLATE
     * NOCASE = ? AND multi_recipient = ? AND chat_id IN (?, ?)" with arguments c1, "100", c2,
     * "200", c1, c2, "1", "0", owner, "1", c1, c2.
     */
    private SimpleSqlQuery getUpdateMultiRecipientSql(String ownerId, List<ChatPage> chatPageList) {
        if (TextUtils.isEmpty(ownerId) || chatPageList == null || chatPageList.size() == 0) {
            return SimpleSqlQuery.INVALID;
        }

        List<String> bindArgs = new ArrayList<>();
        StringBuilder query = new StringBuilder("UPDATE chat_pages SET page_date_last_showing = CASE chat_id ");

        for (ChatPage chatPage : chatPageList) {
            query.append("WHEN ? THEN ? ");
            bindArgs.add(chatPage.chatId);
            bindArgs.add(String.valueOf(chatPage.getDate()));
        }

        // Arguments are appended in the same order as their placeholders appear in the SQL text,
        // which the positional binding depends on.
        query.append("END, page_opened = CASE WHEN chat_id IN (").append("?");
        bindArgs.add(chatPageList.get(0).chatId);
        for (int i = 1; i < chatPageList.size(); i++) {
            query.append(", ?");
            bindArgs.add(chatPageList.get(i).chatId);
        }

        query.append(") THEN ? ELSE ? END WHERE ");

        bindArgs.add(ONE);
        bindArgs.add(ZERO);

        query.append("page_owner_id COLLATE NOCASE = ? AND ");
        bindArgs.add(ownerId);

        query.append("multi_recipient = ? AND ");
        bindArgs.add(ONE);

        // The WHERE list repeats the ids, so only listed rows are touched and each reaches the
        // THEN branch of the page_opened CASE.
        query.append("chat_id IN (?");
        bindArgs.add(chatPageList.get(0).chatId);

        for (int i = 1; i < chatPageList.size(); i++) {
            query.append(", ?");
            bindArgs.add(chatPageList.get(i).chatId);
        }
        query.append(")");
        return new SimpleSqlQuery(query.toString(), bindArgs.toArray());
    }

    /**
     * Same statement shape as the group builder, keyed on page_interlocutor_id with
     * multi_recipient bound to "0" and case-insensitive id matching throughout.
     */
    private SimpleSqlQuery getUpdateSingleRecipientSql(String ownerId, List<ChatPage> chatsList) {
        if (TextUtils.isEmpty(ownerId) || chatsList == null || chatsList.size() == 0) {
            return SimpleSqlQuery.INVALID;
        }

        List<String> bindArgs = new ArrayList<>();
        // An explicit COLLATE on the CASE base expression makes each WHEN compare
        // case-insensitively, so an id stored in different letter case still gets its new date.
        StringBuilder query = new StringBuilder("UPDATE chat_pages SET page_date_last_showing = CASE page_interlocutor_id COLLATE NOCASE ");
        for (ChatPage chatPage : chatsList) {
            query.append("WHEN ? THEN ? ");
            bindArgs.add(chatPage.interlocutorId);
            bindArgs.add(String.valueOf(chatPage.getDate()));
        }

        query.append("END, page_opened = CASE WHEN page_interlocutor_id COLLATE NOCASE IN (").append("?");
        bindArgs.add(chatsList.get(0).interlocutorId);
        for (int i = 1; i < chatsList.size(); i++) {
            query.append(", ?");
            bindArgs.add(chatsList.get(i).interlocutorId);
        }

        query.append(") THEN ? ELSE ? END WHERE ");

        bindArgs.add(ONE);
        bindArgs.add(ZERO);

        query.append("page_owner_id COLLATE NOCASE = ? AND ");
        bindArgs.add(ownerId);

        query.append("multi_recipient = ? AND ");
        bindArgs.add(ZERO);

        query.append("page_interlocutor_id COLLATE NOCASE IN (?");
        bindArgs.add(chatsList.get(0).interlocutorId);

        for (int i = 1; i < chatsList.size(); i++) {
            query.append(", ?");
            bindArgs.add(chatsList.get(i).interlocutorId);
        }
        query.append(")");
        return new SimpleSqlQuery(query.toString(), bindArgs.toArray());
    }

    /**
     * Marks one page of the owner closed, matched by chat id for a group or case-insensitively by
     * interlocutor for one-to-one; nothing happens when the helper is missing.
     */
    @Override
    public void closeChat(String ownerId, ChatPage chatPage) {
        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return;
        }

        if (ownerId == null) {
            throw new IllegalArgumentException();
        }
        if (chatPage == null) {
            throw new IllegalArgumentException();
        }

        String interlocutorOrChatId = chatPage.isMultiRecipient ? chatPage.chatId : chatPage.interlocutorId;
        String selection = "page_owner_id COLLATE NOCASE = ? AND " + (chatPage.isMultiRecipient ?
                "chat_id" :
                "page_interlocutor_id COLLATE NOCASE") +
                " = ?";
        String[] selectionArgs = new String[]{
                ownerId,
                interlocutorOrChatId
        };
        ContentValues cv = new ContentValues();
        cv.put("page_opened", false);

        chatDbHelper.getWritableDatabase().update("chat_pages", cv, selection, selectionArgs);
    }

    /**
     * Closes every currently open page of the owner in a single update.
     */
    @Override
    public void closeAllChats(String ownerId) {
        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return;
        }

        String selection = "page_opened = ? AND page_owner_id COLLATE NOCASE = ?";
        String[] selectionArgs = new String[]{
                ONE, ownerId
        };

        SQLiteDatabase db = chatDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("page_opened", false);

        db.update("chat_pages", cv, selection, selectionArgs);
    }

    /**
     * One-to-one form: the empty chat id makes the full method treat the page as one-to-one.
     */
    @Override
    public void openChat(String ownerId, String interlocutorId) {
        openChat(ownerId, interlocutorId, "", "");
    }

    /**
     * Opens a page for the owner, updating its row when one exists and inserting one otherwise; a
     * non-empty chatId makes it a group page keyed by chatId, else a one-to-one page keyed by
     * interlocutorId. Either way the page is marked opened and stamped ten seconds ahead.
     */
    @Override
    public void openChat(String ownerId, String interlocutorId, String chatId, String chatTitle) {
        // An empty owner returns silently, null ids throw IllegalArgumentException, and two empty
        // ids throw IllegalStateException.
        if (TextUtils.isEmpty(ownerId)) {
            return;
        }
        if (interlocutorId == null || chatId == null) {
            throw new IllegalArgumentException();
        }

        if (TextUtils.isEmpty(interlocutorId) && TextUtils.isEmpty(chatId)) {
            throw new IllegalStateException();
        }

        boolean multiRecipient = !TextUtils.isEmpty(chatId);
        String interlocutorOrChatId = multiRecipient ? chatId : interlocutorId;

        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return;
        }

        String selection = "page_owner_id COLLATE NOCASE = ? AND " +
                (multiRecipient
                        ? "chat_id"
                        : "page_interlocutor_id COLLATE NOCASE")
                + " = ?";
        String[] selectionArgs = new String[]{ownerId, interlocutorOrChatId};

        boolean chatPageExist = false;
        Cursor cursor = null;

        try {
            // Counts matching rows to choose between update and insert.
            cursor = chatDbHelper.getReadableDatabase()
                    .query("chat_pages", COUNT_COLUMN_ARR, selection, selectionArgs, null, null, null, null);
            if (cursor.moveToFirst()) {
                chatPageExist = cursor.getInt(0) > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // A page opened now sorts ahead of pages stamped with the plain current time in the
        // last-shown ordering, and wins the date merge in getOpenedChats for those ten seconds.
        long showingTimeInMs = System.currentTimeMillis() + 10000L; //current time in ms + ten sec in ms

        // An existing row keeps its title; only its open flag and last-shown time change.
        if (chatPageExist) {
            ContentValues cv = new ContentValues();
            cv.put("page_opened", true);
            cv.put("page_date_last_showing", showingTimeInMs);

            String updateSelection = "page_owner_id COLLATE NOCASE = ? AND " +
                    (multiRecipient ? "chat_id" : "page_interlocutor_id COLLATE NOCASE") +
                    " = ?";

            String[] updateSelectionArgs = new String[]{
                    ownerId,
                    interlocutorOrChatId
            };
            chatDbHelper.getWritableDatabase().update("chat_pages", cv, updateSelection, updateSelectionArgs);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("page_owner_id", ownerId);
            // For a group the chat_id key is written by both lines with the same value; for a
            // one-to-one page the second line stores the given chatId, which is empty, and
            // page_interlocutor_id holds the peer.
            cv.put(multiRecipient ? "chat_id" : "page_interlocutor_id", interlocutorOrChatId);
            cv.put("chat_id", chatId);
            // A title is stored only for new group pages and only when non-empty.
            if (multiRecipient && !TextUtils.isEmpty(chatTitle)) {
                cv.put("chat_title", chatTitle);
            }
            cv.put("multi_recipient", multiRecipient);
            cv.put("page_date_last_showing", showingTimeInMs);
            cv.put("page_opened", true);
            // CONFLICT_IGNORE skips the insert instead of throwing if a table constraint rejects
            // the row.
            chatDbHelper.getWritableDatabase().insertWithOnConflict("chat_pages", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Returns one-to-one messages to the owner with the given notification type, as ChatMessage
     * objects built from sender, chat id, text and date, in no requested order; an empty owner or
     * missing helper gives an empty list.
     */
    @Override
    public ArrayList<ChatMessage> getNotifyMessages(String ownerId, NotifyVisibilityType visibilityType) {
        ArrayList<ChatMessage> result = new ArrayList<ChatMessage>();
        if (TextUtils.isEmpty(ownerId)) {
            return result;
        }

        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return result;
        }

        String selection = "multi_recipient = ? AND notify_type = ? AND userid_to COLLATE NOCASE = ?";

        String[] selectionArgs = new String[]{
                ZERO,
                String.valueOf(visibilityType.toInt()),
                ownerId
        };

        String[] columns = {"userid_from", "chat_id", "message", "date_message"};

        Cursor cursor = null;

        try {
            cursor = chatDbHelper.getReadableDatabase()
                    .query("chat_history", columns, selection, selectionArgs, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    String userIdFrom = cursor.getString(0);
                    String chatId = cursor.getString(1);
                    String message = cursor.getString(2);
                    long date = cursor.getLong(3);

                    ChatMessage chatMessage = new ChatMessage(userIdFrom, chatId, message, date, 1, false);
                    result.add(chatMessage);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Group counterpart: messages in one chat with the given notification type, not filtered by
     * owner, each built with the group flag true.
     */
    @Override
    public ArrayList<ChatMessage> getGroupNotifyMessages(String chatId, NotifyVisibilityType visibilityType) {
        ArrayList<ChatMessage> result = new ArrayList<ChatMessage>();
        if (TextUtils.isEmpty(chatId)) {
            return result;
        }

        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return result;
        }

        String selection = "multi_recipient = ? AND notify_type = ? AND chat_id = ?";

        String[] selectionArgs = new String[]{
                ONE,
                String.valueOf(visibilityType.toInt()),
                chatId
        };

        String[] columns = {"userid_from", "chat_id", "message", "date_message"};

        Cursor cursor = null;

        try {
            cursor = chatDbHelper.getReadableDatabase()
                    .query("chat_history", columns, selection, selectionArgs, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    String userIdFrom = cursor.getString(0);
                    String chatIdRes = cursor.getString(1);
                    String message = cursor.getString(2);
                    long date = cursor.getLong(3);

                    ChatMessage chatMessage = new ChatMessage(userIdFrom, chatIdRes, message, date, 1, true);
                    result.add(chatMessage);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Counts unread one-to-one messages from the peer to the current user. The sender is fixed, so
     * grouping by sender gives at most one row; with no unread messages the grouped query returns
     * no row and the result stays 0.
     */
    @Override
    public int getUnreadPeerMsgsCount(String currentUserId, String peerUserId) {
        if (currentUserId == null || currentUserId.length() == 0 || peerUserId == null || peerUserId.length() == 0) {
            return 0;
        }

        int unreadCount = 0;

        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return unreadCount;
        }

        String selection = "already_read = ? and multi_recipient = ? and userid_to COLLATE NOCASE = ? and "
                + "userid_from COLLATE NOCASE = ?";

        String[] selectionArgs = new String[]{
                ZERO, ZERO,
                currentUserId,
                peerUserId
        };

        String groupBy = "userid_from COLLATE NOCASE";
        Cursor cursor = null;

        try {
            cursor = chatDbHelper.getReadableDatabase()
                    .query("chat_history", COUNT_COLUMN_ARR, selection, selectionArgs, groupBy, null, null, null);

            if (cursor.moveToFirst()) {
                unreadCount = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return unreadCount;
    }

    /**
     * Lists senders of unread one-to-one messages to the current user. With singleRecord each
     * sender appears once; otherwise it is repeated once per unread message, so A with 3 unread
     * and B with 1 give [A, A, A, B] in the order the grouped rows return.
     */
    @Override
    public ArrayList<String> getUnreadPeers(String currentUserId, boolean singleRecord) {
        ArrayList<String> peers = new ArrayList<String>();

        if (currentUserId == null || currentUserId.length() == 0) {
            return peers;
        }

        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return peers;
        }

        String selection = "already_read = ? and multi_recipient = ? and userid_to COLLATE NOCASE = ?";
        String[] selectionArgs = new String[]{
                ZERO, ZERO,
                currentUserId
        };
        String groupBy = "userid_from COLLATE NOCASE";
        String[] columns = new String[]{"userid_from", "message",
                CHAT_HISTORY_MESSAGE_MAX_DATE, COUNT_COLUMN};
        Cursor cursor = null;
        try {
            cursor = chatDbHelper.getReadableDatabase()
                    .query("chat_history", columns, selection, selectionArgs, groupBy, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    String peerUserId = cursor.getString(0);
                    if (singleRecord) {
                        peers.add(peerUserId);
                    } else {
                        // Column 3 is the per-sender unread count.
                        int unreadCount = cursor.getInt(3);
                        for (int i = 0; i < unreadCount; i++) {
                            peers.add(peerUserId);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return peers;
    }

    /**
     * Returns each sender, once, of unread buzzed one-to-one messages to the current user, with
     * the grouped rows ordered by date_message.
     */
    @Override
    public ArrayList<String> getBuzzPeers(String currentUserId) {
        ArrayList<String> peers = new ArrayList<String>();

        if (currentUserId == null || currentUserId.length() == 0) {
            return peers;
        }

        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return peers;
        }

        String selection = "already_read = ? and multi_recipient = ? and userid_to COLLATE NOCASE = ? and buzzed = ?";
        String[] selectionArgs = new String[]{
                ZERO, ZERO,
                currentUserId,
                ONE
        };
        String groupBy = "userid_from COLLATE NOCASE";
        String sortOrder = "date_message ASC";
        String[] columns = new String[]{"userid_from"};
        Cursor cursor = null;
        try {
            cursor = chatDbHelper.getReadableDatabase()
                    .query("chat_history", columns, selection, selectionArgs, groupBy, null, sortOrder, null);
            if (cursor.moveToFirst()) {
                do {
                    peers.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return peers;
    }

    /**
     * Collects one-to-one messages the current user sent that are not yet marked sent; each
     * ChatMessage is built with the recipient id in the first argument.
     */
    @Override
    public ArrayList<ChatMessage> getNotSendMessages(String currentUserId) {
        ArrayList<ChatMessage> messageList = new ArrayList<ChatMessage>();

        if (currentUserId == null || currentUserId.length() == 0) {
            return messageList;
        }

        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return messageList;
        }

        String selection = "sent = ? and outgoing = ? and multi_recipient = ? and userid_from COLLATE NOCASE = ?";

        String[] selectionArgs = new String[]{
                ZERO, ONE, ZERO, currentUserId
        };

        String[] columns = new String[]{"userid_to", "chat_id",
                "date_message", "message", "already_read"};

        Cursor cursor = null;
        try {
            cursor = chatDbHelper.getReadableDatabase()
                    .query("chat_history", columns, selection, selectionArgs, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    String userIdTo = cursor.getString(0);
                    String chatId = cursor.getString(1);
                    long date = cursor.getLong(2);
                    String message = cursor.getString(3);

                    ChatMessage chatMessage = new ChatMessage(userIdTo, chatId, message,
                            date, 1, false);
                    messageList.add(chatMessage);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messageList;
    }

    /**
     * Marks every row the user sent as sent, group and one-to-one alike, whatever its current
     * state.
     */
    @Override
    public void markMessagesAsSend(String currentUserId) {
        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return;
        }

        String selection = "userid_from COLLATE NOCASE = ?";
        String[] selectionArgs = new String[]{
                currentUserId
        };

        ContentValues cv = new ContentValues();
        cv.put("sent", true);

        SQLiteDatabase database = chatDbHelper.getWritableDatabase();
        database.update("chat_history", cv, selection, selectionArgs);
    }

    /**
     * Treats null and zero-size lists alike so callers can skip queries for either.
     */
    private boolean isListEmpty(List<?> list) {
        return list == null || list.size() == 0;
    }

    /**
     * Finds the latest one-to-one message per peer in either direction. Two grouped queries take
     * the newest incoming row per sender and the newest outgoing row per recipient via
     * max(date_message); the results are merged keeping the later message per peer, compared
     * case-insensitively.
     */
    private ArrayList<ChatMessage> getSingleRecipientMessages(String currentUserId, List<String> interlocutorIds) {
        ArrayList<ChatMessage> messagesFrom = new ArrayList<>();

        if (isListEmpty(interlocutorIds)) {
            return messagesFrom;
        }
        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return messagesFrom;
        }

        StringBuilder builder = new StringBuilder(" IN (");

        // Both selections share this array, since each binds the flag, the current user and then
        // the id list in the same order; peers [a, b] give " IN (?, ?)" and arguments "0", me, a,
        // b.
        String[] selectionArgs = new String[interlocutorIds.size() + 2];
        selectionArgs[0] = ZERO;
        selectionArgs[1] = currentUserId;

        // The loop fills every id but the last; the last is written separately without a trailing
        // comma. The emptiness check above keeps lastIndex at zero or more.
        int lastIndex = interlocutorIds.size() - 1;
        for (int i = 0; i < lastIndex; i++) {
            builder.append("?, ");
            selectionArgs[i + 2] = interlocutorIds.get(i);
        }
        builder.append("?)");
        selectionArgs[selectionArgs.length - 1] = interlocutorIds.get(lastIndex);

        String inString = builder.toString();
        String selectionFrom = "multi_recipient = ? AND userid_to COLLATE NOCASE = ? AND userid_from COLLATE NOCASE" + inString;
        String selectionTo = "multi_recipient = ? AND userid_from COLLATE NOCASE = ? AND userid_to COLLATE NOCASE" + inString;

        String groupBy = "userid_from COLLATE NOCASE";
        String[] columns = new String[]{"userid_from COLLATE NOCASE",
                "chat_id", "message", CHAT_HISTORY_MESSAGE_MAX_DATE};

        Cursor cursorFrom = null;
        try {
            cursorFrom = chatDbHelper.getReadableDatabase()
                    .query("chat_history", columns, selectionFrom, selectionArgs, groupBy, null, null, null);

            if (cursorFrom.moveToFirst()) {
                do {
                    String interlocutorId = cursorFrom.getString(0);
                    String chatId = cursorFrom.getString(1);
                    String message = cursorFrom.getString(2);
                    long date = cursorFrom.getLong(3);

                    ChatMessage chatMessage = new ChatMessage(interlocutorId, chatId, message, date, 0, false);
                    messagesFrom.add(chatMessage);
                } while (cursorFrom.moveToNext());
            }
        } finally {
            if (cursorFrom != null) {
                cursorFrom.close();
            }
        }

        // Second query: newest outgoing message per recipient.
        groupBy = "userid_to COLLATE NOCASE";
        columns = new String[]{
                "userid_to", "chat_id", "message", CHAT_HISTORY_MESSAGE_MAX_DATE};

        List<ChatMessage> messagesTo = new ArrayList<>();

        Cursor cursorTo = null;
        try {
            cursorTo = chatDbHelper.getReadableDatabase()
                    .query("chat_history", columns, selectionTo, selectionArgs, groupBy, null, null, null);

            if (cursorTo.moveToFirst()) {
                do {
                    String interlocutorId = cursorTo.getString(0);
                    String chatId = cursorTo.getString(1);
                    String message = cursorTo.getString(2);
                    long date = cursorTo.getLong(3);

                    ChatMessage chatMessage = new ChatMessage(interlocutorId, chatId, message, date, 0, false);
                    messagesTo.add(chatMessage);
                } while (cursorTo.moveToNext());
            }
        } finally {
            if (cursorTo != null) {
                cursorTo.close();
            }
        }

        // Starts from the incoming results, one per sender; an outgoing result replaces a matching
        // entry only when strictly newer, so equal dates keep the incoming message, and peers with
        // only outgoing messages are appended.
        ArrayList<ChatMessage> resultMessages = new ArrayList<>();
        resultMessages.addAll(messagesFrom);

        // keep the latest message per interlocutor
        for (ChatMessage messageTo : messagesTo) {
            boolean found = false;
            for (int i = 0; i < resultMessages.size(); i++) {
                if (resultMessages.get(i).interlocutor.equalsIgnoreCase(messageTo.interlocutor)) {
                    if (resultMessages.get(i).date < messageTo.date) {
                        resultMessages.set(i, messageTo);
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                resultMessages.add(messageTo);
            }
        }

        return resultMessages;
    }

    /**
     * Returns the newest message of each group chat in the list in which the current user is
     * sender or recipient, one per chat_id, with text from the newest row through
     * max(date_message).
     */
    private ArrayList<ChatMessage> getMultiRecipientMessages(String currentUserId, List<String> chatIds) {
        ArrayList<ChatMessage> result = new ArrayList<>();

        if (isListEmpty(chatIds)) {
            return result;
        }

        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return result;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("(userid_to COLLATE NOCASE = ? OR userid_from COLLATE NOCASE = ?) AND chat_id IN (");

        // Layout is the user id twice followed by the chat ids; chats [g1, g2] give "chat_id IN
        // (?, ?)" and arguments me, me, g1, g2.
        String[] selectionArgs = new String[chatIds.size() + 2];
        selectionArgs[0] = currentUserId;
        selectionArgs[1] = currentUserId;

        int lastIndex = chatIds.size() - 1;
        for (int i = 0; i < lastIndex; i++) {
            builder.append("?").append(", ");
            selectionArgs[i + 2] = chatIds.get(i);
        }
        builder.append("?").append(")");
        selectionArgs[selectionArgs.length - 1] = chatIds.get(lastIndex);

        String selection = builder.toString();
        String groupBy = "chat_id";
        String[] columns = new String[]{
                "userid_to", "userid_from", "chat_id",
                "outgoing", "message", CHAT_HISTORY_MESSAGE_MAX_DATE};

        Cursor cursor = null;
        try {
            cursor = chatDbHelper.getReadableDatabase()
                    .query(
                            "chat_history",
                            columns,
                            selection,
                            selectionArgs, groupBy, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    String userIdTo = cursor.getString(0);
                    String userIdFrom = cursor.getString(1);
                    String chatId = cursor.getString(2);
                    boolean isOutgoing = cursor.getInt(3) != 0;
                    String message = cursor.getString(4);
                    long date = cursor.getLong(5);

                    // Outgoing rows take their id from userid_to and incoming rows from
                    // userid_from.
                    String sender = isOutgoing ? userIdTo : userIdFrom;

                    // The last argument is true whenever the row has a non-empty chat id.
                    ChatMessage chatMessage = new ChatMessage(sender, chatId, message, date, 0, !TextUtils.isEmpty(chatId));

                    result.add(chatMessage);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Concatenates one-to-one results followed by group results without sorting; either list may
     * be null or empty and then contributes nothing.
     */
    @Override
    public ArrayList<ChatMessage> getMessages(String currentUserId, List<String> interlocutorIds, List<String> chatIds) {
        List<ChatMessage> singleRecipientMessages = getSingleRecipientMessages(currentUserId, interlocutorIds);
        List<ChatMessage> multiRecipientMessages = getMultiRecipientMessages(currentUserId, chatIds);

        ArrayList<ChatMessage> result = new ArrayList<>();
        result.addAll(singleRecipientMessages);
        result.addAll(multiRecipientMessages);

        return result;
    }

    /**
     * Inserts count identical copies of one outgoing, already-sent row stamped with the current
     * time, inside a single transaction; notify makes them unread with app-and-status-bar
     * notification. Nothing is written when either user id is null or empty.
     */
    @Override
    public void multipleAddMsgTest(int count, String userIdFrom, String userIdTo, String msg, long startTime, boolean notify) {

        ChatHistoryDatabaseOpenHelper chatDbHelper = getChatDbHelper();
        if (null == chatDbHelper) {
            return;
        }

        if (userIdFrom != null && userIdFrom.length() > 0 && userIdTo != null && userIdTo.length() > 0) {
            long currentTime = System.currentTimeMillis();

            int notificationType;
            if (notify) {
                notificationType = NotifyVisibilityType.APP_AND_STATUS_BAR.toInt();
            } else {
                notificationType = NotifyVisibilityType.NONE.toInt();
            }

            ContentValues cv = new ContentValues();
            cv.put("userid_from", userIdFrom);
            cv.put("userid_to", userIdTo);
            cv.put("message", msg);
            cv.put("date_message", currentTime);
            cv.put("already_read", !notify);
            cv.put("notify_type", notificationType);
            cv.put("sent", true);
            cv.put("outgoing", true);

            SQLiteDatabase database = chatDbHelper.getWritableDatabase();
            database.beginTransaction();
            try {
                // A count of zero or less inserts no rows but still ends the transaction
                // successfully.
                for (int i = 0; i < count; i++) {
                    database.insert("chat_history", null, cv);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }
}
