/*
 * Supplies the DownloadMode enum serializer through the internal createSimpleEnumSerializer,
 * reachable only because of the file-level suppression of invisible-member errors.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ellevio.messenger

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createSimpleEnumSerializer

internal object DownloadModeSerializerFactory: (() -> KSerializer<AppSettings.DownloadMode>) {
    override fun invoke(): KSerializer<AppSettings.DownloadMode> =
        createSimpleEnumSerializer(
            "ellevio.messenger.AppSettings.DownloadMode", AppSettings.DownloadMode.values())

}
