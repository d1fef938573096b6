/*
 * Defines the requests this program sends to the Mango callback API and the reply shapes they
 * decode into. Each endpoint class passes only its path to BaseCallEndpoint and builds its request
 * parameters from an ApiCredentialsProvider plus its own values. Its responseClass picks the
 * Responses type used to read the reply. Conference replies carry the conf_id that
 * AddConferenceMember needs, so a conference is created or converted before members are added.
 */
package ellevio.mango.Calls

import kotlinx.serialization.Serializable
import ellevio.http.ApiCredentialsProvider
import ellevio.http.HttpRequestMethod
import ellevio.mango.MangoApiQueue
import ellevio.serverApi

class MangoCallsEndpoints {
  /**
   * Fixes the base address to serverApi.MANGO_CALLBACK_BASE and defaults the method to POST; none
   * of the endpoints below overrides the method, so all of them are sent as POST.
   */
  abstract class BaseCallEndpoint(
    url: String,
    method: HttpRequestMethod = HttpRequestMethod.POST,
  ) : MangoApiQueue.MangoEndpoint(url, serverApi.MANGO_CALLBACK_BASE, method = method)

  class Responses {
    /**
     * Lets callers read result and cmd_id from any reply without knowing its subtype.
     */
    @Serializable
    sealed class Base {
      abstract val result: Int?
      abstract val cmd_id: String?
    }

    /**
     * Every field defaults to null, so with kotlinx.serialization a reply that leaves out any key
     * still decodes instead of failing.
     */
    @Serializable
    class ApiKey(
      override val result: Int? = null,
      override val cmd_id: String? = null,
      val api_key: String? = null,
      val message: String? = null,
    ) : Base()

    @Serializable
    class Callback(
      override val result: Int? = null,
      override val cmd_id: String? = null,
      val message: String? = null,
    ) : Base()

    /**
     * conf_id is a Long, the same type AddConferenceMember takes, so it can be passed on without
     * conversion.
     */
    @Serializable
    class Conference(
      override val result: Int? = null,
      override val cmd_id: String? = null,
      val conf_id: Long? = null,
      val message: String? = null,
    ) : Base()

    @Serializable
    class FlipTransfer(
      override val result: Int? = null,
      override val cmd_id: String? = null,
      val message: String? = null,
    ) : Base()
  }

  class ApiKey(
    creds: ApiCredentialsProvider,
  ) : BaseCallEndpoint(
    url = "/api_key/generate",
  ) {
    /**
     * Unlike the other endpoints, this one sends auth_token alone, with no api_key pair.
     */
    override val parameters: Parameters? = Parameters.build(
      creds,
      listOf(
        "auth_token" to "authToken",
      ),
    )

    override fun responseClass(): Class<Responses.ApiKey> = Responses.ApiKey::class.java
  }

  class Callback(
    creds: ApiCredentialsProvider,
    cmd_id: String,
    val from: String,
    val to: String,
  ) : BaseCallEndpoint(
    url = "/callback",
  ) {
    /**
     * from and to are kept as public properties as well as sent, so a caller can read them back
     * after building the request.
     */
    override val parameters: Parameters? = Parameters.build(
      creds,
      listOf(
        "auth_token" to "authToken",
        "api_key" to "apiKey",
        "cmd_id" to cmd_id,
        "from" to from,
        "to" to to,
      ),
    )

    override fun responseClass(): Class<Responses.Callback> = Responses.Callback::class.java
  }

  class FlipTransfer(
    creds: ApiCredentialsProvider,
    transferCallId: Long,
    cmd_id: String,
    val session_id: String,
    val to: String,
  ) : BaseCallEndpoint(
    url = "/call/transfer",
  ) {
    /**
     * method is fixed to "flip", and the Long call id is sent as its decimal text, so 42 becomes
     * "42".
     */
    override val parameters: Parameters? = Parameters.build(
      creds,
      listOf(
        "auth_token" to "authToken",
        "api_key" to "apiKey",

        "cmd_id" to cmd_id,
        "session_id" to session_id,
        "method" to "flip",
        "call_id" to transferCallId.toString(),
        "to_number" to to,
      ),
    )

    override fun responseClass(): Class<Responses.FlipTransfer> = Responses.FlipTransfer::class.java
  }

  class CreateConference(
    creds: ApiCredentialsProvider,
    val cmd_id: String,
    ownerNumber: String,
  ) : BaseCallEndpoint(
    url = "/conference/callback",
  ) {
    /**
     * The owner's number goes out under the key "number", and the reply is read as a Conference,
     * whose conf_id can then be passed to AddConferenceMember.
     */
    override val parameters: Parameters? = Parameters.build(
      creds,
      listOf(
        "auth_token" to "authToken",
        "api_key" to "apiKey",

        "cmd_id" to cmd_id,
        "number" to ownerNumber,
      ),
    )

    override fun responseClass(): Class<Responses.Conference> = Responses.Conference::class.java
  }

  /** Конвертирует текущий вызов в конференцию.
   *  Вызов, который участвует в преобразовании, обозначается как инициатор преобразования.
   */
  class ConvertToConference(
    creds: ApiCredentialsProvider,
    // Идентификатор команды.
    val cmd_id: String,
    // Идентификатор вызова, обрабатываемого API.
    val callId: String,
    // ID сессии обрабатываемого callId.
    session_id: String,
    // ID инициатора вызова в api Mango.
    initiatorCallId: Long?,
  ) : BaseCallEndpoint(
    url = "/conference/start",
  ) {
    /**
     * session_id names the call being converted; initiatorCallId is nullable and is handed to
     * Parameters.build as it is, with no conversion.
     */
    override val parameters: Parameters? = Parameters.build(
      creds,
      listOf(
        "auth_token" to "authToken",
        "api_key" to "apiKey",

        "cmd_id" to cmd_id,
        "session_id" to session_id,
        "initiator_call_id" to initiatorCallId,
      ),
    )

    override fun responseClass(): Class<Responses.Conference> = Responses.Conference::class.java
  }

  class AddConferenceMember(
    creds: ApiCredentialsProvider,
    cmd_id: String,
    val session_id: String,
    conf_id: Long,
    val number: String,
  ) : BaseCallEndpoint(
    url = "/conference/add",
  ) {
    /**
     * conf_id is expected to come from an earlier Conference reply, and number is the party to be
     * added to that conference.
     */
    override val parameters: Parameters? = Parameters.build(
      creds,
      listOf(
        "auth_token" to "authToken",
        "api_key" to "apiKey",

        "cmd_id" to cmd_id,
        "session_id" to session_id,
        "conf_id" to conf_id,
        "number" to number,
      ),
    )

    override fun responseClass(): Class<Responses.Conference> = Responses.Conference::class.java
  }
}
