/*
 * Maps the string codes of message kinds to enum constants and answers which kinds allow drafts,
 * replies, edits and comments. Codes are resolved through a map built once from every constant's
 * value, and a null or unrecognised code becomes UNKNOWN.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable

@Serializable
    enum class MsgKind(val value: String) {
        UNKNOWN("unknown"),
        TEXT("text"),
        CONTACT("contact"),
        GEO("geoposition"),
        SMS("sms"),
        FILE("file"),
        IMAGE("image"),
        VOICE("voice"),
        VIDEO("video"),
        FAX("fax"),
        POLL("poll"),
        CALL("call"),
        CALL_RECORD("call_record"),
        VIDEO_CALL("videocall"),
        VIDEO_SESSION("video_session"),
        CHAT_EVENT("chat_event"),
        SERVICE("service"),
        DELETE("delete"),
        DELETE_BY_TYPE("delete_by_type"),
        UPDATE("update"),
        REMOVED("removed"),
        LINK("link-in-text"),
        DRAFT("draft"),
        EDIT_COMMENT("edit-message-comment"),
        NEW_COMMENT("new-message-comment"),
        DATE_SEPARATOR("date-separator"),
        UNREAD_DELIMITER("unread-delimiter"),
        LOADING_INDICATOR("loading-indicator");

        companion object {
            /**
             * Keyed by each constant's string value; all values are distinct, so no entry
             * overwrites another.
             */
            private val lookup = mutableMapOf<String, MsgKind>().also {
                for (value in values()) it[value.value] = value
            }

            /**
             * Despite its name this looks up by string value, not by position: "geoposition" gives
             * GEO, while "geo" or null both give UNKNOWN.
             */
            fun byOrdinal(value: String?): MsgKind {
                return lookup[value ?: UNKNOWN.value] ?: UNKNOWN
            }

            /**
             * True only for the two comment kinds, which supportsDraft also accepts.
             */
            fun isCommentDraft(kind: MsgKind) = when (kind) {
                EDIT_COMMENT, NEW_COMMENT -> true
                else -> false
            }

            /**
             * A draft is allowed for text-like kinds and for both comment kinds, but never for
             * media, calls or list markers such as DATE_SEPARATOR.
             */
            fun supportsDraft(kind: MsgKind) = when (kind) {
                TEXT, SMS, FAX, EDIT_COMMENT, NEW_COMMENT -> true
                else -> false
            }

            fun supportsReply(kind: MsgKind) = when (kind) {
                TEXT -> true
                else -> false
            }

            fun supportsEdit(kind: MsgKind) = when (kind) {
                TEXT, EDIT_COMMENT -> true
                else -> false
            }

            fun supportsComment(kind: MsgKind) = when (kind) {
                IMAGE, VIDEO, FILE -> true
                else -> false
            }
        }
    }
