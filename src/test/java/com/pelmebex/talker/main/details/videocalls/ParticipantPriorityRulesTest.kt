/*
 * Checks how ParticipantPriorityRules orders a call's video tiles and picks the focused one, using
 * participant models built by a local helper. A map of tile keys to models, plus an optional
 * pinned key, goes into getSorted. getSorted also takes a mutable order map that the test then
 * passes to getFocused, so getFocused must run after a sort on the same map. The second sort over
 * fewer tracks checks that the map follows the latest sort and does not keep departed
 * participants.
 */
package com.pelmebex.talker.main.details.videocalls

import ellevio.mango.vkcalls.ParticipantRole
import ellevio.mango.vkcalls.ParticipantState
import ellevio.mango.vkcalls.TribuneReason
import ellevio.messenger.FullName
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ok.android.externcalls.sdk.id.ParticipantId
import ru.ok.android.externcalls.sdk.layout.ConversationVideoTrackParticipantKey
import ru.ok.android.webrtc.participant.NetworkStatus
import ru.ok.android.webrtc.videotracks.VideoTrackType

/** The video call's tile order and focused tile (ZOOM rules, the mode the app runs). */
@RunWith(RobolectricTestRunner::class)
class ParticipantPriorityRulesTest {
    /**
     * Own id, which the rules are built with. Own tracks must carry this id to be recognised as
     * own.
     */
    private val me = ParticipantId("me", false, 0)

    /**
     * Builds one tile model. The defaults give an OTHER-role camera track with no hand raised, no
     * video, no talking and no screen share, so each test names only the reason it wants to rank
     * by.
     */
    private fun track(
        name: String, type: VideoTrackType = VideoTrackType.VIDEO, role: ParticipantRole = ParticipantRole.OTHER,
        handUp: Long? = null, video: Boolean = false, talking: Boolean = false, screen: Boolean = false,
    ): ParticipantMediaTrackModel {
        // The name "me" reuses the same own id, so that track counts as the rules' own.
        val id = if (name == "me") me else ParticipantId(name, false, 0)
        return ParticipantMediaTrackModel(
            ConversationVideoTrackParticipantKey(id, type),
            ParticipantState(id, FullName(name), "", role, true, true, NetworkStatus.GOOD,
                TribuneReason(handUp, video, false, talking, screen)))
    }

    /**
     * Appends "/screen" to screen-capture tracks, so a participant's screen tile can be told apart
     * from a camera tile in the asserted lists.
     */
    private fun names(list: List<ParticipantMediaTrackModel>) = list.map { it.state.name.firstName + if (it.mediaTrack.type == VideoTrackType.SCREEN_CAPTURE) "/screen" else "" }

    @Test
    fun groupsOrderTilesAndFocusPicksTheScreen() {
        // Nine tracks, one for each ranking case, are given out of order so the sort has to move
        // them. hand2 (raised at 200) comes before hand1 (raised at 100) to show that the earlier
        // raise wins.
        val tracks = listOf(
            track("plain"), track("video", video = true), track("hand2", handUp = 200), track("speaker", talking = true),
            track("hand1", handUp = 100), track("sharer", type = VideoTrackType.SCREEN_CAPTURE, screen = true),
            track("admin", role = ParticipantRole.ADMIN), track("pinned"), track("me"),
        )
        val all = tracks.associateBy { it.mediaTrack }
        // The pinned tile is picked by its key, which is all the rules receive about pinning.
        val pinned = tracks.first { it.state.name.firstName == "pinned" }.mediaTrack
        val rules = ParticipantPriorityRules(me)
        // Starts empty. getSorted fills it, and getFocused below reads it.
        val order = mutableMapOf<ConversationVideoTrackParticipantKey, ParticipantPriorityRules.ParticipantMediaTrackOrderInfo>()
        // own first, then pinned, admins, screens, raised hands (earliest first), speakers, videos, the rest
        assertEquals(listOf("me", "pinned", "admin", "sharer/screen", "hand1", "hand2", "speaker", "video", "plain"),
            names(rules.getSorted(all, pinned, order)))
        // a pinned track wins the focus, even an own one; else a shared screen beats a speaker and a hand
        assertEquals("pinned", rules.getFocused(order, pinned)!!.state.name.firstName)
        // A freshly built key equal to own camera key is passed in, so pinning is matched by key
        // equality, not by identity.
        assertEquals(me, rules.getFocused(order, ParticipantId("me", false, 0).let { ConversationVideoTrackParticipantKey(it, VideoTrackType.VIDEO) })!!.state.id)
        // With no pin, the sharer's screen-capture tile is chosen over the speaker and the hands.
        assertEquals(VideoTrackType.SCREEN_CAPTURE, rules.getFocused(order, null)!!.mediaTrack.type)

        // a participant who leaves loses the tile; with no one prioritised the focus is never own
        val rest = listOf(track("me"), track("plain")).associateBy { it.mediaTrack }
        // The order map still holds entries from the nine-track sort.
        assertEquals(listOf("me", "plain"), names(rules.getSorted(rest, null, order)))
        assertEquals("plain", rules.getFocused(order, null)!!.state.name.firstName)
    }

    @Test
    fun withinAGroupTheHigherTribunePriorityComesFirst() {
        // A CREATOR and two ADMINs fall into one group here, so only the tribune reasons decide
        // their order.
        val silent = track("silent", role = ParticipantRole.ADMIN)
        val sharing = track("sharing", role = ParticipantRole.CREATOR, screen = true)
        val talking = track("talking", role = ParticipantRole.ADMIN, talking = true)
        // The input order (silent, talking, sharing) differs from the expected one, so a sort that
        // kept input order would fail.
        val all = listOf(silent, talking, sharing).associateBy { it.mediaTrack }
        // screen share (8) before talking (4) before nothing (0)
        assertEquals(listOf("sharing", "talking", "silent"),
            names(ParticipantPriorityRules(me).getSorted(all, null, mutableMapOf())))
    }
}
