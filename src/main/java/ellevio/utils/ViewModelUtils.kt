/*
 * Builds display names, section letters and account ids for contacts, messages and chats,
 * following the user's settings for name order and sorting. Name formatting puts the chosen part
 * first and bolds the part that matches the sort key, but only when both parts exist. Sender, SIP
 * id and display-name lookups branch on chat type. When data is missing they fall back to the chat
 * id, an empty string, the topic or a no-name web contact.
 */
package ellevio.utils

import android.text.Spannable
import android.text.SpannableStringBuilder
import ellevio.settings
import ellevio.api.myAccount
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AggregatedContact
import ellevio.messenger.Chat
import ellevio.messenger.ChatType
import ellevio.messenger.ChatType.*
import ellevio.messenger.FullName
import ellevio.messenger.Message
import ellevio.messenger.MsgKind.*
import ellevio.messenger.VcardStorage
import ellevio.messenger.WebChatContact
import ellevio.singletons.Log

fun FullName.toFormattedSpan(): Spannable = SpannableStringBuilder().apply {
    val firstNameFirst = settings.showFirstNameThenLastName
    // Decides whether the leading part is bold: with first name first it follows sortByFirstName,
    // otherwise it is true only when sorting is not by first name; e.g. last name shown first and
    // sorted by last name gives true, so the leading last name is bold.
    val sortByFirst = when {
        firstNameFirst -> settings.sortByFirstName
        !settings.sortByFirstName -> true
        else -> false
    }
    val headName = if (firstNameFirst) firstName else lastName
    val chaudName = if (firstNameFirst) lastName else firstName
    val head = headName?.isNotBlank() == true
    val chaud = chaudName?.isNotBlank() == true

    // Bold needs both parts non-blank, so a one-part name is never bold, and the space is added
    // only between two parts.
    if (head) appendSpanned(headName!!, isBold = sortByFirst && chaud)
    if (chaud && head) append(" ")
    if (chaud) appendSpanned(chaudName!!, isBold = !sortByFirst && head)
}

/**
 * Takes the first character of the name rendered for the current sort order, uppercased; an empty
 * name or a non-letter such as a digit gives '#'.
 */
fun FullName.sectionName(): Char =
    toString(settings.sortByFirstName).firstOrNull()?.uppercaseChar().let {
        if (it != null && it.isLetter())
            it
        else '#'
    }

/**
 * Kinds not listed give null; channel posts are attributed to the channel id, outgoing messages to
 * the own account, and private or external messages with no author to the chat id.
 */
fun Message.senderAccount(chatType: ChatType): String? {
    return when (kind) {
        TEXT, POLL, SMS, FAX, GEO, FILE, IMAGE, VOICE, VIDEO,
        CALL, CALL_RECORD, VIDEO_CALL, VIDEO_SESSION, CONTACT, REMOVED ->
            when (chatType) {
                CLOSED_CHANNEL, OPEN_CHANNEL -> chatId
                else -> if (flags.outgoing) myAccount
                else if (authorAccount.isNullOrEmpty() && (chatType == PRIVATE_CHAT || chatType == EXTERNAL_CHAT)) chatId
                else authorAccount ?: chatId
            }
        else -> null
    }
}

fun Chat.getPrimarySipId(vcards: VcardStorage): String =
    when (type) {
        PRIVATE_CHAT   -> vcards.vcard(chatId).primarySipId ?: chatId
        // External chats use the SMS or fax phone number, or an empty string when there is none.
        EXTERNAL_CHAT  -> number.getPhoneForSmsOrFax ?: ""
        GROUP_CHAT, CLOSED_CHANNEL, OPEN_CHANNEL -> chatId
        else -> ""
    }

fun Chat.displayName(vcards: VcardStorage, contactResolver: AggregatedBook): FullName =
    when(type) {
        // A non-empty number is looked up in the aggregated book; if it is empty or has no match,
        // the vcard name for the chat id is used.
        EXTERNAL_CHAT -> number.takeIf { it.isNotEmpty() }?.let { contactResolver.find(it, AggregatedContact.defaultBy(it))?.name }
            ?: vcards.vcard(chatId).displayName
        WEB_CHAT -> webchatDisplayName()
        else -> groupOrRosterDisplayName(vcards)
    }

fun Chat.groupOrRosterDisplayName(vcards: VcardStorage): FullName =
    when(type) {
        PRIVATE_CHAT -> vcards.vcard(chatId).displayName
        GROUP_CHAT, CLOSED_CHANNEL, OPEN_CHANNEL,
            THREAD, VKS_THREAD -> FullName(topic)
        else -> {
            // Unexpected types are logged with the stack trace but still yield the topic as the
            // name.
            Log.wtf("check", "invalid chat.type\n$currentStackTrace")
            FullName(topic)
        }
    }

fun Chat.webchatDisplayName(): FullName =
    if (type == WEB_CHAT) anonymousInfo?.name?.takeIf { it.firstName.isNotEmpty() } ?: WebChatContact.NONAME
    else WebChatContact.NONAME

fun FullName.webchatDisplayName(): FullName =
    firstName?.takeIf { it.isNotEmpty() }?.let { this } ?: WebChatContact.NONAME

/**
 * Exposes the extension under a distinct JVM name so Java callers pass the message as an argument.
 */
@JvmName("senderAccountOf")
fun senderAccount(message: Message, chatType: ChatType): String? = message.senderAccount(chatType)
