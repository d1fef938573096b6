/*
 * Creates the JitterBufferMode enum serializer by calling the library-internal
 * createSimpleEnumSerializer, passing the enum's qualified serial name and all its values.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ellevio.messenger

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createSimpleEnumSerializer

internal object JitterBufferModeSerializerFactory: (() -> KSerializer<AppSettings.SipSettings.JitterBufferMode>) {
    override fun invoke(): KSerializer<AppSettings.SipSettings.JitterBufferMode> =
        createSimpleEnumSerializer(
            "ellevio.messenger.AppSettings.SipSettings.JitterBufferMode", AppSettings.SipSettings.JitterBufferMode.values())

}
