/*
 * Declares the typed payloads for events identified by numeric codes. Each nested @Serializable
 * class pairs its JSON shape with a companion `code` constant, so a caller can match an incoming
 * code to its class and decode the payload with kotlinx.serialization. The outer class only groups
 * these types and holds no state. The codes are unique across the file but do not follow
 * declaration order. Most payloads carry a `sid`, but several do not.
 */
package ellevio.api

import kotlinx.serialization.Serializable
import ellevio.api.tickets.Ticket
import ellevio.serialization.ServerJsonDraftSerializer

class OfflineEvents {

  @Serializable
  class ChatInvited(val from: String, val chat: JsonChat, val sid: Long) {
    companion object {
      const val code = 201
    }
  }

  @Serializable
  class ChatUpdated(val chat: JsonChat, val sid: Long) {
    companion object {
      const val code = 501
    }
  }

  @Serializable class ChatRemoved(val account: String, val sid: Long) { companion object { const val code = 502 } }
  @Serializable class AllChatsRemoved(val sid: Long) { companion object { const val code = 503 } }
  @Serializable
  class ChatMarksUpdated(val account: String, val markDelivered: Long, val markRead: Long, val markRemoteRead: Long, val sid: Long) {
    companion object {
      const val code = 504
    }
  }

  @Serializable
  class ChatRemoteReadUpdated(val account: String, val from: String, val markRead: Long) {
    companion object {
      const val code = 505
    }
  }

  @Serializable
  class ChatDraftUpdated(val account: String, @Serializable(ServerJsonDraftSerializer::class) val draft: JsonDraft? = null) {
    companion object {
      const val code = 506
    }
  }

  /**
   * Every field defaults to null, so an empty JSON object decodes into this class with all three
   * fields null.
   */
  @Serializable
  class RosterChanged(val account: String? = null, val vcard: JsonVcard? = null, val flags: Int? = null) {
    companion object {
      const val code = 507
    }
  }

  @Serializable
  class AvatarUpdated(val account: String, val avatarId: String? = null, val sid: Long) {
    companion object {
      const val code = 103
    }
  }

  @Serializable
  class PersonalContactAvatarUpdated(val contactId: String, val avatarId: String? = null, val sid: Long) {
    companion object {
      const val code = 314
    }
  }

  @Serializable
  class LogRequest(val logRequestId: String) {
    companion object {
      const val code = 1202
    }
  }

  @Serializable
  class WebChatUpdated(val chat: JsonChat, val my: Boolean, val sid: Long) {
    companion object {
      const val code = 901
    }
  }

  @Serializable
  class WebChatRemoved(val account: String, val reason: Int?) {
    companion object {
      const val code = 902
    }
  }

  @Serializable
  class WebChatMarksUpdated(val account: String, val markDelivered: Long, val markRead: Long, val markRemoteRead: Long, val sid: Long) {
    companion object {
      const val code = 904
    }
  }

  /**
   * Has no properties, so it carries nothing beyond its code, and its JSON form is an empty
   * object.
   */
  @Serializable
  class WebChatListChanged() {
    companion object {
      const val code = 905
    }
  }

  @Serializable
  class WebChatWidgetNameChanged(val widgetId: String? = null, val widgetName: String? = null) {
    companion object {
      const val code = 906
    }
  }

  @Serializable
  class WebChatHistoryReady(val account: String) {
    companion object {
      const val code = 907
    }
  }

  /**
   * Handles the draft the same way as ChatDraftUpdated, but under the web-chat code.
   */
  @Serializable
  class WebChatDraftUpdated(val account: String, @Serializable(ServerJsonDraftSerializer::class) val draft: JsonDraft? = null) {
    companion object {
      const val code = 908
    }
  }

  /**
   * Declared after the 908 event but coded 903, which sits between WebChatRemoved (902) and
   * WebChatMarksUpdated (904).
   */
  @Serializable
  class AllWebChatsRemoved(val sid: Long) {
    companion object {
      const val code = 903
    }
  }

  @Serializable
  class SupportTicketAdded(val ticket: Ticket) {
    companion object {
      const val code = 1300
    }
  }

  @Serializable
  class SupportTicketUpdated(val ticket: Ticket) {
    companion object {
      const val code = 1301
    }
  }

  /**
   * Unlike the nested codes, the folder event codes are plain vals with no payload class. They are
   * not compile-time constants, so they cannot appear where one is required, such as an annotation
   * argument.
   */
  companion object {
    val ChatFolderCreated_code = 1601
    val ChatFolderUpdated_code = 1602
    val ChatFolderDeleted_code = 1603
    val ChatFolderReordered_code = 1604
  }
}
