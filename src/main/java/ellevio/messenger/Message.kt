/*
 * Models a chat message as an abstract base whose concrete subclass is chosen from a raw kind
 * string, and builds, copies and serializes those messages. newInstance is the central factory: it
 * maps the kind to a subclass, derives flags from the parsed payload for text and commented
 * attachments, and may swap a remote file-based message for a FileMessage. copy,
 * withReactionsCount and copyForReply all rebuild through newInstance, so their results pass
 * through the same kind dispatch. The reply and reactions fields are kept as raw JSON text and
 * parsed lazily into private caches on first access. The top-level extensions turn a message into
 * preview, history or clipboard text by kind, pulling in attachment comments and call join links
 * where present.
 */
package ellevio.messenger

import androidx.annotation.ColorInt
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import okio.ByteString.Companion.decodeHex
import okio.ByteString.Companion.encodeUtf8
import ellevio.config
import ellevio.api.JsonMessage
import ellevio.api.OriginalAuthor
import ellevio.api.myAccount
import ellevio.serialization.json
import ellevio.serialization.serializer
import ellevio.serialization.toJsonElementOrNull
import ellevio.serialization.toJsonObjectOrNull
import ellevio.singletons.Log
import ellevio.utils.takeIfNotEmpty
import android.content.Context
import ellevio.utils.truncateWithEllipsis
import ellevio.utils.suppress
import ellevio.utils.suppresOrNull

/**
 * All constructor values are read-only; the only mutable state is the two private caches filled by
 * replyToMessage and reactionsCount.
 */
abstract class Message constructor(
  val sid: Long?,
  val localId: String?,
  val stime: Long,
  val rawKind: String,
  open val flags: MsgFlags,
  val chatId: String,
  val authorAccount: String?,
  val payload: String?,
  val replyTo: String?,
  val originalAuthor: OriginalAuthor?,
  val reactions: String?,
) {

  /**
   * Recomputed from rawKind on every read; subclasses may override it.
   */
  open val kind: MsgKind get() = MsgKind.byOrdinal(rawKind)

  /**
   * Subclasses override this; the base returns the unsupported-message string, and formattedText
   * ignores the colour unless overridden.
   */
  open fun text(chatType: ChatType, vcards: VcardStorage): String =
    App.resources.getString(R.string.message_unsupported)

  open fun formattedText(chatType: ChatType, vcards: VcardStorage, @ColorInt color: Int): CharSequence =
    text(chatType, vcards)

  /**
   * A sid of 0 counts as unsent, like null; newInstance turns a null sid into 0 for chat events,
   * calls and video sessions, so those still read as unsent.
   */
  val isSent: Boolean get() = sid != null && sid != 0L
  /**
   * Example: an outgoing message with sid null and failed unset is sending; it stops being so once
   * a nonzero sid arrives or failed is set.
   */
  val isSending: Boolean get() = flags.outgoing && !isSent && !flags.failed && this !is RemovedMessage && this !is DraftMessage

  /**
   * Applies only to a message that already has a server id; an unsent message with failed set does
   * not count here.
   */
  val isEditFailed: Boolean get() = isSent && flags.edited && flags.failed

  // serialization methods

  private fun replyToJson(): JsonElement? = json.toJsonObjectOrNull(replyTo)

  /**
   * Written only by replyToMessage and never reset; it holds EMPTY after a failed parse, so
   * parsing is tried at most once per instance.
   */
  private var _replyToMessage: Message? = null

  val replyToMessage: Message?
    get() {
      // With no stored reply the getter returns null and caches nothing.
      if (_replyToMessage == null && !replyTo.isNullOrEmpty()) {
        // falls back to EMPTY when the stored reply cannot be parsed
        var message: Message = EMPTY
        try {
          if (replyTo.isNullOrEmpty()) throw SerializationException("string is null or empty")
          message = json
            .decodeFromString(JsonMessage.serializer(), replyTo)
            .run {
              // The decoded message is rebuilt with outgoing recomputed by comparing its sender
              // with myAccount, and with reply and originalAuthor dropped so a quoted message
              // carries no further quote.
              JsonMessage(
                type = type,
                sid = sid,
                localId = localId,
                stime = stime,
                account = account,
                sender = sender,
                outgoing = sender == myAccount,
                edited = edited,
                pinned = pinned,
                payload = payload,
                reply = null,
                originalAuthor = null
              )
            }
            .toMessage()
        } catch (e: Exception) {
          // A parse failure is only logged; EMPTY is cached and returned, never null.
          Log.w(Message::class.java.name, e)
        }
        _replyToMessage = message
      }
      return _replyToMessage
    }

  /**
   * Unlike reactionsCount, this re-reads the raw reactions string on every call and feeds
   * reactionsCounters in toJsonMessage.
   */
  private fun reactionsToJson() = suppresOrNull { json.toJsonElementOrNull(reactions) }

  private var _reactionsCount: List<ReactionCount>? = null

  val reactionsCount: List<ReactionCount>?
    get() {
      // If parsing throws or yields null the cache stays null, so parsing is retried on each
      // access.
      if (_reactionsCount == null && !reactions.isNullOrEmpty()) {
        suppress {
          _reactionsCount = json
            .jsonObjectsValidNotNil<ReactionCount>(reactions)
            ?.sortedWith(sortReactionCount)
        }
      }
      return _reactionsCount
    }

  /**
   * A missing or non-object payload becomes an empty JSON object, so toJsonMessage always has a
   * payload.
   */
  val jsonPayload: JsonElement
    get() = serializer.toJsonObjectOrNull(payload) ?: buildJsonObject {}

  /**
   * chatId is written as account and authorAccount as sender, the reverse of newInstance's
   * parameter mapping; only the outgoing, edited and pinned flags are carried in this form.
   */
  fun toJsonMessage() =
    JsonMessage(
      type = rawKind,
      sid = sid,
      localId = localId,
      stime = stime,
      account = chatId,
      sender = authorAccount,
      outgoing = flags.outgoing,
      edited = flags.edited,
      pinned = flags.pinned,
      payload = jsonPayload,
      reply = replyToJson(),
      originalAuthor = originalAuthor,
      reactionsCounters = reactionsToJson()
    )

  open fun toJson() = json.encodeToString(toJsonMessage())

  companion object {
    // Shared fallback with null ids, stime 0, and empty kind and chat id, returned when a reply or
    // a JSON message cannot be parsed.
    val EMPTY = UnknownMessage(null, null, 0L, "", "", null, null, MsgFlags(), null, null, null)

    fun newInstance(
      account: String,
      sid: Long?,
      localId: String?,
      stime: Long,
      rawKind: String,
      rawFlags: Int,
      sender: String?,
      payload: String?,
      replyTo: String?,
      originalAuthor: OriginalAuthor?,
      reactions: String?
    ): Message {
      val kind = MsgKind.byOrdinal(rawKind)
      // For TEXT this is the parsed text payload; for image, video, voice and file it is the
      // comment, read only when the server toggle useMessageComment is on; for every other kind it
      // is null.
      val tmp = when (kind) {
        MsgKind.TEXT -> TextMessage.parsePayload(payload)
        MsgKind.IMAGE, MsgKind.VIDEO, MsgKind.VOICE, MsgKind.FILE ->
          if (config.serverToggles.useMessageComment)
            json.jsonValidOrNil<CommentPayload>(payload)?.comment
          else null
        else -> null
      }
      // When content was parsed, TextMessage.payloadFlags combines rawFlags with it; otherwise
      // rawFlags is used as given.
      val flags = when (tmp) {
        null -> MsgFlags(rawFlags)
        else -> TextMessage.payloadFlags(sid, rawFlags, tmp)
      }
      // SERVICE builds a TextMessage without withPayload; SMS, fax, chat event, removed, update,
      // call and video session messages drop reply, original author and reactions.
      return when (kind) {
        MsgKind.TEXT -> TextMessage(sid, localId, stime, account, sender, payload, flags, replyTo, originalAuthor, reactions).withPayload(tmp)
        // Image, video, voice and fax messages are replaced by a FileMessage when their data is
        // remote.
        MsgKind.IMAGE -> ImageMessage(sid, localId, stime, account, sender, payload, flags, replyTo, originalAuthor, reactions).asFileMessageIfRemote()
        MsgKind.VIDEO -> VideoMessage(sid, localId, stime, account, sender, payload, flags, replyTo, originalAuthor, reactions).asFileMessageIfRemote()
        MsgKind.VOICE -> VoiceMessage(sid, localId, stime, account, sender, payload, flags, replyTo, originalAuthor, reactions).asFileMessageIfRemote()
        MsgKind.FILE -> FileMessage(sid, localId, stime, account, sender, payload, flags, replyTo, originalAuthor, reactions)
        MsgKind.CONTACT -> ContactMessage(sid, localId, stime, account, sender, payload, flags, replyTo, originalAuthor, reactions)
        MsgKind.GEO -> GeolocationMessage(sid, localId, stime, account, sender, payload, flags, replyTo, originalAuthor, reactions)
        MsgKind.SMS -> SmsMessage(sid, localId, stime, account, sender, payload, flags)
        MsgKind.FAX -> FaxMessage(sid, localId, stime, account, sender, payload, flags).asFileMessageIfRemote()
        MsgKind.CHAT_EVENT -> ChatEventMessage(sid ?: 0L, localId, stime, account, sender, payload, flags)
        MsgKind.REMOVED -> RemovedMessage(sid, localId, stime, account, sender, payload, flags)
        MsgKind.DELETE -> DeletionMessage(sid, stime, account, sender, payload)
        MsgKind.DELETE_BY_TYPE -> DeleteByTypeMessage(sid, stime, account, sender, payload)
        MsgKind.UPDATE -> UpdateMessage(sid, localId, stime, account, sender, payload, flags)
        MsgKind.CALL -> CallMessage(sid ?: 0L, stime, payload, flags)
        MsgKind.VIDEO_SESSION -> VideoSessionMessage(sid ?: 0L, stime, payload, flags)
        MsgKind.CALL_RECORD -> CallRecordMessage(sid, localId, stime, account, sender, payload, flags, replyTo, originalAuthor, reactions)
        MsgKind.SERVICE -> TextMessage(sid, localId, stime, account, sender, payload, flags, replyTo, originalAuthor, reactions)
        MsgKind.POLL -> PollMessage(sid, localId, stime, account, sender, payload, flags, replyTo, originalAuthor, reactions)
        MsgKind.VIDEO_CALL -> VideoCallMessage(sid, localId, stime, account, sender, payload, flags, replyTo, originalAuthor, reactions)
        else -> UnknownMessage(sid, localId, stime, rawKind, account, sender, payload, flags, replyTo, originalAuthor, reactions)
      }
    }

    // Yields null when jsonValidOrNil gives null, but EMPTY when any step throws, after logging
    // the offending input.
    fun fromJson(json: String): Message? {
      return try {
        serializer.jsonValidOrNil<JsonMessage>(json)?.toMessage()
      } catch (e: Exception) {
        Log.e(Message::class.java.name, "json: $json")
        EMPTY
      }
    }
  }

  /**
   * sid is always replaced, so passing null clears it; any other null argument keeps the current
   * value, and an empty reactions string does too. rawKind cannot change, and the subclass and
   * flags are rebuilt by newInstance.
   */
  fun copy(
    sid: Long?,
    localId: String? = null,
    stime: Long? = null,
    flags: MsgFlags? = null,
    chatId: String? = null,
    payload: String? = null,
    replyTo: String? = null,
    originalAuthor: OriginalAuthor? = null,
    authorAccount: String? = null,
    reactions: String? = null
  ): Message = newInstance(
    chatId ?: this.chatId,
    sid,
    localId ?: this.localId,
    stime ?: this.stime,
    rawKind,
    flags?.intValue ?: this.flags.intValue,
    authorAccount ?: this.authorAccount,
    payload ?: this.payload,
    replyTo ?: this.replyTo,
    originalAuthor ?: this.originalAuthor,
    reactions?.takeIfNotEmpty() ?: this.reactions,
  )

  /**
   * A null or empty list stores null reactions; otherwise the list is encoded as JSON, and the hex
   * encode and decode round trip returns the same text.
   */
  fun withReactionsCount(reactionsCount: List<ReactionCount>?) =
    newInstance(
      account = chatId,
      sid = sid,
      localId = localId,
      stime = stime,
      rawKind = rawKind,
      rawFlags = flags.intValue,
      sender = authorAccount,
      payload = payload,
      replyTo = replyTo,
      originalAuthor = originalAuthor,
      reactions = if (reactionsCount.isNullOrEmpty()) null else json
        .encodeToString(reactionsCount)
        .encodeUtf8()
        .hex()
        .decodeHex()
        .utf8()
    )

  /**
   * Flags reset to 0 and reply, original author and reactions are dropped; when authorAccount is
   * null the sender is myAccount for an outgoing message, otherwise chatId, so the quoted copy
   * still names who wrote it.
   */
  fun copyForReply() =
    newInstance(
      account = chatId,
      sid = sid,
      localId = localId,
      stime = stime,
      rawKind = rawKind,
      rawFlags = 0,
      sender = authorAccount ?: if (flags.outgoing) myAccount else chatId,
      payload = payload,
      replyTo = null,
      originalAuthor = null,
      reactions = null
    )
}

/**
 * True only for a filter of exactly one kind, LINK; null, empty or multi-kind filters give false.
 */
fun List<MsgKind>?.isLinksFilter(): Boolean {
    return this != null && size == 1 && first() == MsgKind.LINK
}


/**
 * Server ids decide whenever both exist, even if the local ids differ; local ids are compared only
 * when either sid is missing. Example: sids 5 and null with local ids "a" and "a" give true; all
 * four null give false.
 */
fun isSameMessages(sidL: MessageId?, localIdL: MessageLocalId?, sidR: MessageId?, localIdR: MessageLocalId?): Boolean {
    return when {
        sidL != null && sidR != null -> sidL == sidR
        localIdL != null && localIdR != null -> localIdL == localIdR
        else -> false
    }
}


fun Message.toText(format: FormatType, chatType: ChatType, vcardStorage: VcardStorage): String {
    val resources = App.resources
    when (format) {
        FormatType.KIND -> {
            return when (kind) {
                MsgKind.TEXT -> text(chatType, vcardStorage)
                MsgKind.SMS -> text(chatType, vcardStorage)
                MsgKind.POLL -> resources.getString(R.string.attachments_poll)
                MsgKind.FAX -> resources.getString(R.string.message_fax)
                MsgKind.CONTACT -> resources.getString(R.string.message_contact)
                MsgKind.GEO -> resources.getString(R.string.message_location)
                MsgKind.FILE -> resources.getString(R.string.message_file)
                MsgKind.IMAGE -> resources.getString(R.string.message_image)
                MsgKind.VOICE -> resources.getString(R.string.message_voice)
                MsgKind.VIDEO -> resources.getString(R.string.message_video)
                MsgKind.VIDEO_CALL -> resources.getString(R.string.message_videocall)
                else -> resources.getString(R.string.message_text)
            }
        }
        // History output is built as a multiselection copy and clipboard output as a single copy,
        // which decides whether call links replace the text.
        FormatType.HISTORY, FormatType.CLIPBOARD -> {
            return copyText(chatType, format == FormatType.HISTORY, vcardStorage)
        }
        FormatType.COMMENT_OR_KIND -> {
            // Only these four subclasses carry an attachment comment; every other message yields
            // null.
            val comment = when (this) {
                is FileMessage -> data.comment
                is ImageMessage -> data.comment
                is VideoMessage -> data.comment
                is VoiceMessage -> data.comment
                else -> null
            }?.body

            return when (kind) {
                // Text-like kinds are cut to 300 characters with an ellipsis, while attachment
                // comments are returned whole.
                MsgKind.TEXT -> text(chatType, vcardStorage).truncateWithEllipsis(300)
                MsgKind.SMS -> text(chatType, vcardStorage).truncateWithEllipsis(300)
                MsgKind.POLL -> resources.getString(R.string.attachments_poll)
                MsgKind.FAX -> resources.getString(R.string.message_fax)
                MsgKind.CHAT_EVENT -> text(chatType, vcardStorage).truncateWithEllipsis(300)
                MsgKind.CONTACT -> resources.getString(R.string.message_contact)
                MsgKind.GEO -> resources.getString(R.string.message_location)
                MsgKind.REMOVED -> text(chatType, vcardStorage).truncateWithEllipsis(300)
                // An attachment with a comment shows the comment instead of its kind label.
                MsgKind.FILE -> comment ?: resources.getString(R.string.message_file)
                MsgKind.CALL_RECORD -> text(chatType, vcardStorage).truncateWithEllipsis(300)
                MsgKind.IMAGE -> comment ?: resources.getString(R.string.message_image)
                MsgKind.VOICE -> comment ?: resources.getString(R.string.message_voice)
                MsgKind.VIDEO -> comment ?: resources.getString(R.string.message_video)
                MsgKind.VIDEO_CALL -> resources.getString(R.string.message_videocall)
                else -> resources.getString(R.string.message_text)
            }
        }
    }
}


/**
 * Returns the payload of a chat event whose type is CHAT_VKS_CALL, or builds such a payload from a
 * video call that has a callSid; all other messages give null.
 */
val Message.chatVideoSessionEvent : ChatEventMessage.Payload? get() {
    if (this is ChatEventMessage) {
        if (data.type == ChatEventMessage.EventType.CHAT_VKS_CALL.value) return data
    }
    else if (this is VideoCallMessage) {
        if (data.callSid != null) return ChatEventMessage.Payload(ChatEventMessage.EventType.CHAT_VKS_CALL.value, null, null, data.accessKey, data.sessionId, data.callSid)
    }
    return null
}


/**
 * A remote message is rebuilt as a FileMessage with the same fields; otherwise the receiver is
 * cast to Message, which requires every FileBasedMessage to be a Message.
 */
fun FileBasedMessage.asFileMessageIfRemote(): Message = if (data.isRemote)
    FileMessage(sid, localId, stime, chatId, authorAccount, payload, flags, replyTo, originalAuthor, reactions)
else
    this as Message


/**
 * A null receiver or any other record type gives an empty string.
 */
fun CallMessage.RecordType?.toText(context: Context) = when (this) {
    CallMessage.RecordType.RECORD -> context.getString(R.string.call_record_title)
    CallMessage.RecordType.VOICE_MAIL -> context.getString(R.string.recent_calls_voice_mail)
    else -> ""
}


fun Message.copyText(chatType: ChatType, multiselection: Boolean, vcardStorage: VcardStorage): String {
    val resources = App.resources

    val typeText = when (this.kind) {
        MsgKind.TEXT, MsgKind.SMS -> text(chatType, vcardStorage)
        MsgKind.POLL -> resources.getString(R.string.attachments_poll)
        MsgKind.FAX -> resources.getString(R.string.message_fax)
        MsgKind.CONTACT -> resources.getString(R.string.message_contact)
        MsgKind.GEO -> resources.getString(R.string.message_location)
        // Outside multiselection a video session event is copied as its join link when one exists;
        // otherwise the event text is used.
        MsgKind.CHAT_EVENT -> (if (!multiselection) chatVideoSessionEvent?.vksCallId()?.joinUrl else null) ?: text(chatType, vcardStorage)
        MsgKind.REMOVED -> text(chatType, vcardStorage)
        MsgKind.CALL_RECORD -> text(chatType, vcardStorage)
        MsgKind.FILE -> resources.getString(R.string.message_file)
        MsgKind.IMAGE -> resources.getString(R.string.message_image)
        MsgKind.VOICE -> resources.getString(R.string.message_voice)
        MsgKind.VIDEO -> resources.getString(R.string.message_video)
        // Same rule as for chat events, with the join link taken from the video call payload.
        MsgKind.VIDEO_CALL -> (if (!multiselection) (this as? VideoCallMessage)?.data?.joinUrl else null) ?: text(chatType, vcardStorage)
        else -> resources.getString(R.string.message_text)
    }

    val comment = when (this) {
        is FileMessage -> data.comment
        is ImageMessage -> data.comment
        is VideoMessage -> data.comment
        is VoiceMessage -> data.comment
        else -> null
    }?.body

    // The leading space separates the comment from the bracketed label.
    val commentOrBody = if (comment != null) " $comment" else ""

    return when (this.kind) {
        MsgKind.TEXT, MsgKind.SMS -> typeText
        // Example: an image with comment "hi" copies as the bracketed image label followed by "
        // hi"; without a comment only the bracketed label remains.
        MsgKind.FILE, MsgKind.IMAGE, MsgKind.VOICE, MsgKind.VIDEO -> "[$typeText]$commentOrBody"
        // a single call link is copied bare so it can be pasted as a link
        MsgKind.CHAT_EVENT, MsgKind.VIDEO_CALL -> if (multiselection) "[$typeText]" else typeText
        else -> "[$typeText]"
    }
}
