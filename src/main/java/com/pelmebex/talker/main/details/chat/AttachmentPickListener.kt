/*
 * Callbacks from the attachment picker, with one method for each kind of attachment chosen (media,
 * file, phone, fax, place) and one for cancelling a fax.
 */
package com.pelmebex.talker.main.details.chat

import android.net.Uri
import ellevio.geo.JsonPlace
import ellevio.messenger.MsgKind

interface AttachmentPickListener {
    fun onSelectMedia(selected: List<Uri>)

    fun onSelectFile(fileUri: Uri, fileName: String)

    fun onSelectPhone(kind: MsgKind, phone: String)

    fun onSelectFax(scheduledMode: Int, scheduledTime: Long, fileUri: Uri, fileName: String)

    fun onCancelFax()

    fun onSelectGeo(place: JsonPlace)
}
