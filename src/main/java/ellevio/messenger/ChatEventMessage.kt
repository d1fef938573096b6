/*
 * Turns a chat event message, whose payload is a JSON description of an event such as chat
 * creation, a topic change, member changes, a webchat transition or a video call, into a localized
 * sentence with names in bold and colored. text and formattedText both go through formatText,
 * which decodes the payload through data, picks a string resource by event type and by whether the
 * chat is a channel, and fills in names looked up in VcardStorage. The result is cached per chat
 * type and color. vcardName clears a shared flag when it has to fall back to names stored in the
 * payload, and formatText then drops the cache so the next call tries the lookup again.
 */
package ellevio.messenger

import android.text.SpannableStringBuilder
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import ellevio.api.myAccount
import ellevio.config.BuildType
import ellevio.mango.vkcalls.VksCallId
import ellevio.singletons.Log
import ellevio.utils.highlightBold
import ellevio.utils.toBoldText

class ChatEventMessage(
    sid: Long,
    localId: String?,
    stime: Long,
    chatId: String,
    authorAccount: String?,
    payload: String?,
    flags: MsgFlags
) : Message(
    sid = sid,
    localId = localId,
    stime = stime,
    rawKind = MsgKind.CHAT_EVENT.value,
    flags = flags,
    chatId = chatId,
    authorAccount = authorAccount,
    payload = payload,
    replyTo = null,
    originalAuthor = null,
    reactions = null
) {
    /**
     * Null until the first build, and set back to null after a build that used fallback names, so
     * the cache check in formatText fails on the next call.
     */
    private var cachedForChatType: ChatType? = null
    private var cachedForColor: Int? = null
    private var cachedText: CharSequence? = null
    /**
     * Only meaningful during formatText: it is set to true before each build and set to false by
     * vcardName.
     */
    private var namesResolved = true

    /**
     * Uses the default color resource, and toString drops the spans, so this shares a cache entry
     * with formattedText only when that was called with the same default color.
     */
    override fun text(chatType: ChatType, vcards: VcardStorage): String {
        return formatText(chatType, vcards).toString()
    }

    /**
     * The color argument is treated as a color resource id, not a color value; formatText resolves
     * it with ContextCompat before use.
     */
    override fun formattedText(
        chatType: ChatType,
        vcards: VcardStorage,
        color: Int
    ): CharSequence {
        return formatText(chatType, vcards, color)
    }

    private fun formatText(
        chatType: ChatType,
        vcards: VcardStorage,
        @ColorRes colorResId: Int = R.color.chat_event_text
    ): CharSequence {
        // The chat type and color key this cache. Text built while a name was missing from the
        // vcards is not reused, so names that load later show up.
        val cache = cachedText
        if (cachedForChatType == chatType && cachedForColor == colorResId && cache != null) {
            return cache
        }

        // The resource is resolved again on every build, so the cached text keeps whatever color
        // the resource had when it was built.
        val color = ContextCompat.getColor(App.instance, colorResId)
        val e = data

        // Must be reset before any vcardName call in the branches below, or a stale false from an
        // earlier build would disable caching.
        namesResolved = true
        cachedForChatType = chatType
        cachedForColor = colorResId
        // Type strings that are not in EventType come back as UNKNOWN and fall to the
        // unsupported-message branch.
        cachedText = when (EventType.byOrdinal(e.type)) {
            EventType.CREATED -> {
                // OPEN_CHANNEL and CLOSED_CHANNEL use the channel wording; every other chat type
                // uses the chat_list wording, and the later branches follow the same split.
                highlightBold(
                    color,
                    if (chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL)
                        R.string.channel_event_created else R.string.chat_list_created,
                    vcardName(vcards, e.by)
                )
            }
            EventType.TOPIC_UPDATED -> {
                highlightBold(
                    color,
                    if (chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL)
                        R.string.channel_event_topic_changed else R.string.chat_list_topic_changed,
                    vcardName(vcards, e.by), e.topic ?: ""
                )
            }
            EventType.AVATAR_UPDATED -> {
                highlightBold(
                    color,
                    if (chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL)
                        R.string.channel_event_avatar_changed else R.string.chat_list_avatar_changed,
                    vcardName(vcards, e.by)
                )
            }
            EventType.HISTORY_VISIBILITY_UPDATED -> {
                // A missing showPreviousHistory is treated like false and shows the "off" text.
                val resId = if (e.showPreviousHistory == true)
                    R.string.chat_list_history_visibility_on
                else
                    R.string.chat_list_history_visibility_off
                highlightBold(color, resId, vcardName(vcards, e.by))
            }
            EventType.MEMBERS_INVITED -> {
                val mainM = mainMember(e.members)
                highlightBold(
                    color,
                    if ((chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL) && mainM?.account == e.by?.account)
                        R.string.channel_event_joined
                    else if (chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL)
                        R.string.channel_event_invited
                    else if (mainM?.account == e.by?.account)
                        R.string.chat_list_joined
                    else
                        R.string.chat_list_invited,
                    vcardName(vcards, mainM),
                    vcardName(vcards, e.by)
                )
            }
            EventType.MEMBERS_REMOVED -> {
                val mainM = mainMember(e.members)
                // Reads as "left" only when exactly one member was removed and that member is the
                // author. Members [bob] by bob gives left; members [bob, carol] by bob gives the
                // removed wording, naming the main member and the author.
                if (mainM != null && mainM.account == e.by?.account && e.members?.size == 1) {
                    highlightBold(
                        color,
                        if (chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL)
                            R.string.channel_event_left else R.string.chat_list_left,
                        vcardName(vcards, e.by)
                    )
                } else {
                    highlightBold(
                        color,
                        if (chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL)
                            R.string.channel_event_removed else R.string.chat_list_removed,
                        vcardName(vcards, mainM), vcardName(vcards, e.by)
                    )
                }
            }
            EventType.JOIN_LINK_UPDATED -> {
                highlightBold(
                    color,
                    if (chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL)
                        R.string.chat_link_new_link_channel else R.string.chat_link_new_link,
                    vcardName(vcards, e.by)
                )
            }
            EventType.JOIN_BY_LINK -> {
                highlightBold(
                    color,
                    if (chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL)
                        R.string.chat_link_joined_channel else R.string.chat_link_joined,
                    vcardName(vcards, e.by)
                )
            }
            EventType.JOIN_PUBLIC -> {
                highlightBold(
                    color,
                    if (chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL)
                        R.string.channel_event_joined else R.string.chat_list_joined,
                    vcardName(vcards, e.by)
                )
            }
            EventType.MESSAGE_PINNED -> {
                highlightBold(color, R.string.chat_list_message_pinned, vcardName(vcards, e.by))
            }
            // Webchat names come from the payload user, not from vcards, so namesResolved is not
            // changed. A missing first name uses the first name of FullName.UNKNOWN.
            EventType.WEBCHAT_JOINED -> {
                highlightBold(
                    color,
                    R.string.webchat_joined,
                    FullName(e.user?.firstName ?: FullName.UNKNOWN.firstName, e.user?.lastName)
                        .toString()
                )
            }
            EventType.WEBCHAT_LEFT -> {
                val name = FullName(
                    e.user?.firstName ?: FullName.UNKNOWN.firstName,
                    e.user?.lastName
                ).toString()
                // Payload.reason defaults to 0, so an event without a reason shows the
                // closed-by-user text.
                when (e.reason) {
                    1 -> {
                        // Transfer
                        if (e.user?.account == myAccount)
                            highlightBold(
                                color,
                                R.string.webchat_closed_by_transfer,
                                FullName(
                                    e.forwardedTo?.firstName ?: FullName.UNKNOWN.firstName,
                                    e.forwardedTo?.lastName
                                ).toString(),
                                name
                            )
                        else
                            highlightBold(color, R.string.webchat_left, name)
                    }
                    0 -> {
                        // By user
                        highlightBold(color, R.string.webchat_closed_by_user, name)
                    }
                    // No arguments are passed, so highlightBold returns the bare resource string
                    // without spans.
                    3 -> {
                        // By timeout
                        highlightBold(color, R.string.webchat_closed_by_timeout)
                    }
                    else -> {
                        highlightBold(color, R.string.webchat_left, name)
                    }
                }
            }
            EventType.WEBCHAT_SOURCE -> {
                val str =
                    App.instance.getString(
                        R.string.webchat_request_from,
                        WebChatContact.sourceText(e.source, null)
                    )
                // Not colored: the whole sentence is made bold instead of highlighting single
                // arguments.
                str.toBoldText()
            }
            EventType.CHAT_VKS_CALL -> {
                // The bold heading is followed by a line with the topic and the join URL, joined
                // by ", " only when both exist. For example, a topic "Standup" with a valid call
                // id gives the heading, a newline, then "Standup, " and the join URL.
                val event = chatVideoSessionEvent
                val builder = App.instance.getString(R.string.message_videocall).toBoldText()
                if (event != null) {
                    builder.append("\n")
                    val id = event.vksCallId()
                    if (!event.topic.isNullOrEmpty()) {
                        builder.append(event.topic)
                        if (id != null)
                            builder.append(", ")
                    }
                    if (id != null)
                        builder.append(id.joinUrl)
                }
                builder
            }
            EventType.CHAT_VKS_LINK_UPDATED -> {
                highlightBold(
                    color,
                    R.string.chat_link_vks_link_updated,
                    vcardName(vcards, e.by)
                )
            }
            else -> {
                highlightBold(color, R.string.message_unsupported)
            }
        }
        // The text built this time is still returned. Clearing the chat type makes the next
        // formatText call rebuild it, so names that arrive in the vcards later replace the payload
        // fallbacks.
        if (!namesResolved)
            cachedForChatType = null
        return cachedText!!
    }

    /**
     * Substitutes args into the format resource, then passes each argument string and the color to
     * the builder's highlightBold extension. With no args it returns the plain string with no
     * spans.
     */
    private fun highlightBold(
        textColor: Int,
        @StringRes format: Int,
        vararg args: String
    ): CharSequence {
        return if (args.isEmpty())
            App.instance.getString(format)
        else {
            val builder = SpannableStringBuilder(App.instance.getString(format, *args))
            for (arg in args)
                builder.highlightBold(arg, textColor)
            builder
        }
    }

    /**
     * A null member yields UNKNOWN_NAME without clearing namesResolved, so a missing author alone
     * does not turn off caching.
     */
    private fun vcardName(
        vcards: VcardStorage,
        member: PayloadMember?
    ): String {
        return if (member == null)
            FullName.UNKNOWN_NAME
        else {
            val vcard = vcards.vcard(member.account)
            var fullName = vcard.displayName
            // A display name equal to FullName.UNKNOWN means the vcard is not known yet. The names
            // carried in the payload are used instead, and the build is marked as not to be
            // cached.
            if (fullName == FullName.UNKNOWN) {
                namesResolved = false
                fullName = FullName.new(member.firstName, member.lastName)
            }
            return fullName.toString()
        }
    }

    // The member matching the current account, otherwise the last one
    private fun mainMember(members: Array<PayloadMember>?): PayloadMember? {
        // An empty array also gives null, through lastOrNull.
        return if (members == null)
            null
        else
            members.firstOrNull { m -> m.account == myAccount } ?: members.lastOrNull()
    }

    /**
     * Decoded again on every access, with no caching. A null or empty payload, a JSON null, or a
     * decode failure all yield a default Payload with the UNKNOWN type and a placeholder author.
     */
    val data: Payload get() {
        val json = payload
        var result = Payload(
            EventType.UNKNOWN.value,
            by = PayloadMember("")
        )
        if (!json.isNullOrEmpty()) {
            try {
                result = ellevio.serialization.json.decodeFromString(
                    Payload.serializer().nullable,
                    json
                ) ?: result
            } catch (e: Exception) {
                // The failure is logged as a warning and the default payload is kept.
                Log.w(Payload::class.java.name, e)
                BuildType.devFeatures.logs.showValidationExceptions
            }
        }
        return result
    }

    @Serializable
    class Payload(
        val type: String,
        val by: PayloadMember? = null,
        val topic: String? = null,
        val accessKey: String? = null,
        val sessionId: String? = null,
        val callSid: Long? = null,
        val showPreviousHistory: Boolean? = null,
        val members: Array<PayloadMember>? = null,
        val source: String? = null,
        val user: PayloadMember? = null,
        val reason: Int = 0,
        val sid: Long? = null,
        val forwardedTo: PayloadMember? = null
    ) {
        /**
         * Returns a call id only when both accessKey and sessionId are non-empty; otherwise the
         * call event shows no join URL.
         */
        fun vksCallId(): VksCallId? {
            val accessKey = accessKey
            val sessionId = sessionId
            return if (accessKey.isNullOrEmpty() || sessionId.isNullOrEmpty())
                null
            else
                VksCallId(accessKey, sessionId)
        }
    }

    @Serializable
    class PayloadMember(
        val account: String,
        val firstName: String? = null,
        val lastName: String? = null
    )

    /**
     * value is the string stored in the payload's type field; Payload.type is kept as a plain
     * String and mapped here.
     */
    enum class EventType(val value: String) {
        UNKNOWN("unknown"),
        CREATED("created"),
        TOPIC_UPDATED("topic_updated"),
        AVATAR_UPDATED("avatar_updated"),
        HISTORY_VISIBILITY_UPDATED("history_visibility_updated"),
        MEMBERS_INVITED("members_invited"),
        MEMBERS_REMOVED("members_removed"),
        JOIN_LINK_UPDATED("join_link_updated"),
        JOIN_BY_LINK("join_by_link"),
        JOIN_PUBLIC("join_public"),
        MESSAGE_PINNED("message_pinned"),
        WEBCHAT_JOINED("webchat_join"),
        WEBCHAT_LEFT("webchat_leave"),
        WEBCHAT_SOURCE("webchat_source"),
        CHAT_VKS_CALL("chat_vks_call"),
        CHAT_VKS_LINK_UPDATED("chat_vks_link_updated");

        companion object {
            /**
             * Built once from all entries. byOrdinal sends a null value and any unlisted string to
             * UNKNOWN.
             */
            private val lookup: Map<String, EventType> = values().associateBy(EventType::value)
            fun byOrdinal(value: String?) = lookup[value ?: UNKNOWN.value] ?: UNKNOWN
        }
    }
}
