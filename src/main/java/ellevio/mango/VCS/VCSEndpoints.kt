/*
 * Defines request endpoints for a conference service under the MANGO_SUVCS_BASE server, and the
 * serializable response shapes they decode into. Each endpoint extends BaseSuVCSEndpoint, which
 * fixes the base URL and the HTTP method, builds its parameters once at construction and names the
 * class its response is decoded into through responseClass(). Three endpoints pass the credentials
 * provider and an auth_token entry to Parameters.build; GetWebConfCredentials passes neither.
 * Every response carries result and msg through the sealed Base class.
 */
package ellevio.mango.VCS

import kotlinx.serialization.Serializable
import ellevio.serverApi
import ellevio.http.ApiCredentialsProvider
import ellevio.http.ApiEndpoint
import ellevio.http.HttpRequestMethod
import ellevio.mango.MangoApiQueue

class VCSEndpoints {
    /**
     * Method defaults to POST; only the two credential lookups pass GET.
     */
    abstract class BaseSuVCSEndpoint(url:String, method: HttpRequestMethod = HttpRequestMethod.POST) :
        MangoApiQueue.MangoEndpoint(url, serverApi.MANGO_SUVCS_BASE, method=method)

    class CreateConferenceLink(val requestId: Int, creds: ApiCredentialsProvider, urlValidTS: Long = -1000L):
        BaseSuVCSEndpoint("/create_conf_link")
    {
        /**
         * Integer division truncates, so 1999 ms becomes 1 second, and the default of -1000 ms is
         * sent as -1.
         */
        override val parameters = ApiEndpoint.Parameters.build(creds, listOf(
            "auth_token" to "auth_token",
            // milliseconds to seconds
            "tm_valid_until" to urlValidTS / 1000
        ))

        override fun responseClass(): Class<Responses.CreateConferenceLink> =
            Responses.CreateConferenceLink::class.java
    }
    /**
     * name is nullable here and goes into the parameter list as it is.
     */
    class GetConfCredentials(val requestId: Int, creds: ApiCredentialsProvider,
                             participant_uuid: String,
                             name: String?):
        BaseSuVCSEndpoint("/get_conf_credentials", HttpRequestMethod.GET) {
        override val parameters = ApiEndpoint.Parameters.build(creds, listOf(
            "auth_token" to "auth_token",
            "participant_uuid" to participant_uuid,
            "name" to name
        ))

        override fun responseClass(): Class<Responses.GetConfCredentials> =
            Responses.GetConfCredentials::class.java
    }
    /**
     * Unlike GetConfCredentials, name is required and no credentials provider is taken.
     */
    class GetWebConfCredentials(val requestId: Int,
                                participant_uuid: String,
                                name: String):
        BaseSuVCSEndpoint("/get_web_conf_credentials", HttpRequestMethod.GET) {
        override val parameters = ApiEndpoint.Parameters.build(listOf(
            "participant_uuid" to participant_uuid,
            "name" to name
        ))

        /**
         * Shares the GetConfCredentials response shape with the authenticated lookup.
         */
        override fun responseClass(): Class<Responses.GetConfCredentials> =
            Responses.GetConfCredentials::class.java
    }
    class InviteParticipant(creds: ApiCredentialsProvider,
                            internal_cid: String,
                            invite_number: String):
        BaseSuVCSEndpoint("/invite_participant") {
        override val parameters = ApiEndpoint.Parameters.build(creds, listOf(
            "auth_token" to "auth_token",
            "internal_cid" to internal_cid,
            "invite_number" to invite_number
        ))

        override fun responseClass(): Class<Responses.InviteParticipant> =
            Responses.InviteParticipant::class.java
    }

    class Responses {
        /**
         * Declaring result and msg here lets any decoded response be read through Base.
         */
        @Serializable
        sealed class Base {
            abstract val result: Int
            abstract val msg: String?
        }

        /**
         * msg has a default in every subclass, so kotlinx.serialization accepts payloads that omit
         * it; url and internal_cid have no default, so they must be present, even as null.
         */
        @Serializable
        class CreateConferenceLink(
            override val result: Int,
            override val msg: String? = null,
            val url: String?,
            val internal_cid: String?
        ) : Base()

        @Serializable
        class GetConfCredentials(
            override val result: Int,
            override val msg: String? = null,
            val internal_cid: String,
            val real_cid: String,
            val host: String,
            val port: Int,
            val user: String,
            val sign: String,
            val external_ip: String?
        ) : Base()

        /**
         * conf_limits defaults to null, so a payload without it still decodes.
         */
        @Serializable
        class InviteParticipant(
            override val result: Int,
            override val msg: String? = null,
            val conf_limits: Limits? = null
        ) : Base() {
            /**
             * Pairs product-wide and per-conference maxima with current counts; none has a
             * default, so all four must be present whenever conf_limits is.
             */
            @Serializable
            class Limits(
                val max_participants_product: Int,
                val max_participants_conf: Int,
                val curr_participants_product: Int,
                val curr_participants_conf: Int,
            )
        }
    }
}
