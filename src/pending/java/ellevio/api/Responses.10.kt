package ellevio.api

import kotlinx.serialization.Serializable
import ellevio.sentry.SentryConfig

/**
 * Groups response bodies decoded with kotlinx.serialization. Fields with defaults may be absent
 * from the JSON. lastSid, user and ticketId have none, so by default decoding fails when one is
 * missing, even though ticketId may be null.
 */
class Responses {
    /**
     * A session start response.
     * @property lastSid   The session identifier.
     * @property externalAccountHost   The account host.
     * @property user   The user of the session.
     * @property features   The features.
     * @property isResyncRequired   True if a resynchronization is required.
     */
    @Serializable
    class StartSession(
            val lastSid: String,
            val externalAccountHost: String? = null,
            val user: JsonUser,
            val features: Array<String>? = null,
            val isResyncRequired: Boolean? = null
    ) {

    }

    /**
     * A response containing the Sentry configuration.
     * @property android   The configuration for Android.
     */
    @Serializable
    class SentryConfiguration(
            val android: SentryConfig? = null
    ) {
    }

    /**
     * A response containing a ticket ID.
     * @property ticketId   The ID of the ticket.
     */
    @Serializable
    class UploadBugreport(val ticketId: String?) {
    }
}
