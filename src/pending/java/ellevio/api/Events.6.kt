package ellevio.api

import kotlinx.serialization.Serializable

class Events {

  @Serializable
  class ChatOnline(
    val account: String,
    val from: String,
    val chat: ChatInfo? = null,
  ) {
    /**
     * Every field defaults to null, so kotlinx.serialization accepts payloads that leave any of
     * them out.
     */
    @Serializable
    class ChatInfo(
      val topic: String? = null,
      val avatarId: String? = null,
      val members: Array<JsonChatMember>? = null,
    )

    companion object {
      const val code = 205
    }
  }


  @Serializable
  class ChatPinned(val account: String, val pinned: Boolean) {
    companion object {
      const val code = 211
    }
  }


}
