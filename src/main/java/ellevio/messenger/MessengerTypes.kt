/*
 * Defines the identifier aliases used across the messenger code and converts numeric abonent ids
 * to and from account strings that end in myAccountDomain.
 */
package ellevio.messenger

// 2^53 - 1
const val DateTime_MAX = 9007199254740991L

/**
 * This is mutable, so changing it alters what both conversions below produce and accept.
 */
var myAccountDomain = "@users.messenger.example"

/**
 * For example, 42 followed by the suffix gives 42, while another suffix or a non-numeric prefix
 * gives null.
 */
val String.abonentIdFromAccount : AbonentId? get() = if (endsWith(myAccountDomain)) removeSuffix(myAccountDomain).toLongOrNull() else null
val AbonentId.accountFromAbonentId : String get() = "${this}$myAccountDomain"

// Identifiers as the server and the storages pass them
typealias AbonentId = Long
typealias AccountId = String
typealias ChatId = String
typealias ChatLocalId = String
typealias MessageChatId = String
typealias MsgId = Long
typealias MsgRef = Long
typealias MessageId = Long
typealias SID = Long
typealias ServerSequence = Long
typealias MessageLocalId = String
typealias LocalId = String
typealias ClientMsgId = String
typealias ChatMessageL = String
typealias ContextId = String
typealias XCommId = String
typealias Id = Long
typealias Seconds = Long
