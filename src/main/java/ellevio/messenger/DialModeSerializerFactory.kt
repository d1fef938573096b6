/*
 * Builds the kotlinx.serialization enum serializer for DialMode through the library-internal
 * createSimpleEnumSerializer, which the file-level suppression makes reachable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ellevio.messenger

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createSimpleEnumSerializer

internal object DialModeSerializerFactory: (() -> KSerializer<AppSettings.SipSettings.DialMode>) {
    override fun invoke(): KSerializer<AppSettings.SipSettings.DialMode> =
        createSimpleEnumSerializer(
            "ellevio.messenger.AppSettings.SipSettings.DialMode", AppSettings.SipSettings.DialMode.values())

}
