// Stand-in for the video-call SDK (not served by any registry): the app's participant id.
package ru.ok.android.externcalls.sdk.id

/** External id of a participant: the account id, whether it is anonymous, and the device index. */
data class ParticipantId(val id: String, val isAnon: Boolean, val deviceIdx: Int)
