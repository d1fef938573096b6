/*
 * Ranks the video tracks of a call and picks the one to focus on, in the mode fixed by MODE.
 * getSorted hands off to one of three sort routines. Each routine drops entries of the caller's
 * order map that are no longer in the current track map. It then gives every track a Group,
 * updates its talk window and model, and sorts with defaultComparator. getFocused reads that same
 * order map, picks a pinned, high-priority or previously focused track, and keeps it in
 * lastFocused for the next call. First-seen times and talk times persist only while the caller
 * passes the same order map back each time.
 */
package com.pelmebex.talker.main.details.videocalls

import com.pelmebex.talker.main.details.videocalls.ParticipantPriorityRules.Mode.DEFAULT
import com.pelmebex.talker.main.details.videocalls.ParticipantPriorityRules.Mode.OLD
import com.pelmebex.talker.main.details.videocalls.ParticipantPriorityRules.Mode.ZOOM
import ru.ok.android.externcalls.sdk.id.ParticipantId
import ru.ok.android.externcalls.sdk.layout.ConversationVideoTrackParticipantKey
import ru.ok.android.webrtc.videotracks.VideoTrackType.SCREEN_CAPTURE
import ellevio.config.BuildType
import ellevio.mango.vkcalls.ParticipantRole.OTHER
import ellevio.mango.vkcalls.TribuneReason.ReasonMask
import ellevio.mango.vkcalls.TribuneReason.ReasonMask.HAND_UP
import ellevio.mango.vkcalls.TribuneReason.ReasonMask.HAS_VIDEO
import ellevio.mango.vkcalls.TribuneReason.ReasonMask.PRIMARY_SPEAKER
import ellevio.mango.vkcalls.TribuneReason.ReasonMask.SHARE_SCREEN
import ellevio.mango.vkcalls.TribuneReason.ReasonMask.TALKING
import ellevio.singletons.Clock

/**
 * me identifies the local participant: its tracks rank first in every sort and are never chosen by
 * findFocus or the fallbacks, though a pinned own track can still be focused.
 */
class ParticipantPriorityRules(private val me: ParticipantId) {
    /**
     * Key of the track returned by the last getFocused call, or null when that call found none;
     * used as a fallback focus when no track earns a priority.
     */
    private var lastFocused: ConversationVideoTrackParticipantKey? = null

    /**
     * Ranks own tracks first, matched by participant id rather than by group. Then come PINNED,
     * ADMINS, SCREENS, HANDS, SPEAKERS and VIDEOS, and every other group last. Each rung returns
     * -1 or 1 as soon as only one side belongs to it, and compares within the rung only when both
     * do.
     */
    private val defaultComparator = Comparator<ParticipantMediaTrackOrderInfo> { left, right ->
        when {
            left.mediaTrack.participantId == me ->
                when (right.mediaTrack.participantId) {
                    // Two own tracks are ordered by higher tribune priority, then by earlier
                    // first-seen time.
                    me -> left.compareTribunePriority(right, ParticipantMediaTrackOrderInfo::compareEventTime)
                    else -> -1
                }
            right.mediaTrack.participantId == me -> 1
            left.group == Group.PINNED ->
                when (right.group) {
                    Group.PINNED -> left.compareTribunePriority(right, ParticipantMediaTrackOrderInfo::compareEventTime)
                    else -> -1
                }
            right.group == Group.PINNED -> 1
            left.group == Group.ADMINS ->
                when (right.group) {
                    Group.ADMINS -> left.compareTribunePriority(right, ParticipantMediaTrackOrderInfo::compareEventTime)
                    else -> -1
                }
            right.group == Group.ADMINS -> 1
            left.group == Group.SCREENS ->
                when (right.group) {
                    Group.SCREENS -> left.compareTribunePriority(right, ParticipantMediaTrackOrderInfo::compareEventTime)
                    else -> -1
                }
            right.group == Group.SCREENS -> 1
            left.group == Group.HANDS ->
                when (right.group) {
                    // Raised hands go in order of hand-up time, earliest first, with tracks
                    // lacking a hand-up time after those with one; ties fall back to tribune
                    // priority and then first-seen time.
                    Group.HANDS -> left.compareHandUpTime(right) { l, r ->
                        l.compareTribunePriority(r, ParticipantMediaTrackOrderInfo::compareEventTime)
                    }
                    else -> -1
                }
            right.group == Group.HANDS -> 1
            left.group == Group.SPEAKERS ->
                when (right.group) {
                    // Speakers are ranked by most recent talk start, then most recent talk end,
                    // then first-seen time; the innermost lambda uses left and right directly,
                    // which are the same pair onEqual receives.
                    Group.SPEAKERS -> left.compareStartTalkTime(right) { l, r ->
                        l.compareEndTalkTime(r) { _, _ ->
                            left.compareEventTime(right)
                        }
                    }
                    else -> -1
                }
            right.group == Group.SPEAKERS -> 1
            left.group == Group.VIDEOS ->
                when (right.group) {
                    // Video tracks, and below them all remaining groups, put the most recently
                    // heard track first, tracks with a null end time after those with one, and
                    // then earlier first-seen time first.
                    Group.VIDEOS -> left.compareEndTalkTime(right, ParticipantMediaTrackOrderInfo::compareEventTime)
                    else -> -1
                }
            right.group == Group.VIDEOS -> 1
            else -> left.compareEndTalkTime(right, ParticipantMediaTrackOrderInfo::compareEventTime)
        }
    }

    /**
     * A pinned key found in order wins outright. Otherwise findFocus scores foreign tracks, then
     * the previous focus is kept if it is still present and foreign, and finally the first foreign
     * track in iteration order is taken. It uses the groups and models the sort methods last
     * stored in order and does not refresh them. The pick, or null, replaces lastFocused.
     */
    fun getFocused(
        order: Map<ConversationVideoTrackParticipantKey, ParticipantMediaTrackOrderInfo>,
        pinned: ConversationVideoTrackParticipantKey?
    ): ParticipantMediaTrackModel? {
        val focused: ParticipantMediaTrackOrderInfo? = when (MODE) {
            OLD, DEFAULT -> {
                order[pinned]
                    ?: findFocus(order.values.asIterable(), 3) { item ->
                        when {
                            // A foreign screen share scores 3, the maximum, and ends the search at
                            // once; otherwise a primary speaker beats a plain talker, and tracks
                            // with none of these are not candidates.
                            item.model.mediaTrack.type == SCREEN_CAPTURE -> 3
                            item.model.state.tribuneReason.isPrimarySpeaker -> 2
                            item.model.state.isTalking -> 1
                            else -> null
                        }
                    }
                    ?: lastFocused?.takeIf { it.participantId != me }?.let { order[it] }
                    ?: order.values.find { it.mediaTrack.participantId != me }
            }
            ZOOM -> {
                order[pinned]
                    ?: findFocus(order.values.asIterable(), 7) { item ->
                        when {
                            // Screen shares rank above people, split by whether the sharer is
                            // primary speaker (7, which ends the search), has a hand up (6) or
                            // neither (5); then primary speakers, talkers, raised hands and
                            // non-OTHER roles. For example, foreign tracks A talking (3) and B
                            // with a hand up (2) yield A.
                            item.model.mediaTrack.type == SCREEN_CAPTURE && item.model.state.tribuneReason.isPrimarySpeaker -> 7
                            item.model.mediaTrack.type == SCREEN_CAPTURE && item.model.state.isHandUp -> 6
                            item.model.mediaTrack.type == SCREEN_CAPTURE -> 5
                            item.model.state.tribuneReason.isPrimarySpeaker -> 4
                            item.model.state.isTalking -> 3
                            item.model.state.isHandUp -> 2
                            item.model.state.role != OTHER -> 1
                            else -> null
                        }
                    }
                    ?: lastFocused?.takeIf { it.participantId != me }?.let { order[it] }
                    ?: order.values.find { it.mediaTrack.participantId != me }
            }
        }

        // Stores the key rather than the info, so the fallback looks it up in the next order map
        // and drops it once that track is gone.
        lastFocused = focused?.mediaTrack
        return focused?.model
    }

    /**
     * Returns every track in all, ranked, and mutates order in place. pinned may be null or a key
     * absent from all, in which case no track lands in PINNED.
     */
    fun getSorted(
        all: Map<ConversationVideoTrackParticipantKey, ParticipantMediaTrackModel>,
        pinned: ConversationVideoTrackParticipantKey?,
        order: MutableMap<ConversationVideoTrackParticipantKey, ParticipantMediaTrackOrderInfo>
    ): List<ParticipantMediaTrackModel> {
        return when (MODE) {
            OLD ->
                oldSort(all, pinned, order)
            DEFAULT ->
                defaultSort(all, pinned, order)
            ZOOM ->
                zoomSort(all, pinned, order)
        }
    }

    /**
     * Like oldSort, but also keeps talk windows, so that recent talkers in DEFAULT move up to
     * SPEAKERS.
     */
    private fun defaultSort(
        all: Map<ConversationVideoTrackParticipantKey, ParticipantMediaTrackModel>,
        pinned: ConversationVideoTrackParticipantKey?,
        order: MutableMap<ConversationVideoTrackParticipantKey, ParticipantMediaTrackOrderInfo>
    ) =
        Clock.utc().let { now ->
            order.filter { !all.containsKey(it.key) }
                .forEach { order.remove(it.key) }

            for ((mediaTrack, model) in all) {
                // Own tracks take ME before PINNED is tested, so pinning an own track leaves it in
                // ME.
                var group: Group = when {
                    mediaTrack.participantId == me -> Group.ME
                    mediaTrack == pinned -> Group.PINNED
                    mediaTrack.type == SCREEN_CAPTURE -> Group.SCREENS
                    else -> Group.DEFAULT
                }
                // A new entry records now as its first-seen time, the last tie-breaker, and starts
                // with no talk times.
                val info = order.getOrPut(mediaTrack) { ParticipantMediaTrackOrderInfo(mediaTrack, now, group, model) }
                // Read before info.model is replaced below, so it reflects the previous call; for
                // a new entry it equals isTalking, so justNoTalk stays false.
                val wasTalking = info.model.state.isTalking || info.model.state.tribuneReason.isPrimarySpeaker
                val isTalking = model.state.isTalking || model.state.tribuneReason.isPrimarySpeaker
                // A talk lasting longer than TALKING_TIMEOUT starts a new speaking window
                val longTalk =
                    if (isTalking) now - (info.talkStartTime ?: 0) > TALKING_TIMEOUT
                    else false
                // True only on the first call after talking stops, which stamps the end time once
                // at that moment.
                val justNoTalk =
                    if (wasTalking) !isTalking
                    else false
                // Trace with the 60000 timeout: first talking at 100000, a null start reads as 0,
                // so longTalk sets start and end to 100000. Still talking at 130000 only moves end
                // to 130000. At 170000 more than 60000 has passed since start, so both become
                // 170000. Silent at 180000 sets end to 180000 once, and later silent calls keep
                // it.
                info.talkEndTime = when {
                    longTalk -> {
                        info.talkStartTime = now
                        now
                    }
                    isTalking || justNoTalk ->
                        now
                    else ->
                        info.talkEndTime
                }
                // A track stays in SPEAKERS for TALKING_TIMEOUT after its current window started,
                // even after it falls silent; in the example above it leaves after 230000. A null
                // start counts as 0, so a track that never talked stays out whenever the clock
                // reads above the timeout.
                if (now - (info.talkStartTime ?: 0) <= TALKING_TIMEOUT && group == Group.DEFAULT) {
                    group = Group.SPEAKERS
                }
                info.group = group
                info.model = model
            }
            mutableListOf<ParticipantMediaTrackModel>().apply {
                // The result holds exactly the tracks in all, since order now holds only those
                // keys.
                addAll(order.values.sortedWith(defaultComparator).map { it.model })
            }
        }

    /**
     * Assigns groups without talk tracking, so SPEAKERS is never assigned and talk times keep
     * whatever values order already held; ungrouped tracks then sort by those end times and
     * first-seen time.
     */
    private fun oldSort(
        all: Map<ConversationVideoTrackParticipantKey, ParticipantMediaTrackModel>,
        pinned: ConversationVideoTrackParticipantKey?,
        order: MutableMap<ConversationVideoTrackParticipantKey, ParticipantMediaTrackOrderInfo>
    ) =
        Clock.utc().let { now ->
            order.filter { !all.containsKey(it.key) }
                .forEach { order.remove(it.key) }

            for ((mediaTrack, model) in all) {
                val group: Group = when {
                    mediaTrack.participantId == me -> Group.ME
                    mediaTrack == pinned -> Group.PINNED
                    mediaTrack.type == SCREEN_CAPTURE -> Group.SCREENS
                    else -> Group.DEFAULT
                }
                val info = order.getOrPut(mediaTrack) { ParticipantMediaTrackOrderInfo(mediaTrack, now, group, model) }
                info.group = group
                info.model = model
            }
            mutableListOf<ParticipantMediaTrackModel>().apply {
                addAll(order.values.sortedWith(defaultComparator).map { it.model })
            }
        }

    private fun zoomSort(
        all: Map<ConversationVideoTrackParticipantKey, ParticipantMediaTrackModel>,
        pinned: ConversationVideoTrackParticipantKey?,
        order: MutableMap<ConversationVideoTrackParticipantKey, ParticipantMediaTrackOrderInfo>
    ): MutableList<ParticipantMediaTrackModel> {
        val now = Clock.utc()
        // filter builds a copy, so removing keys from order while walking that copy cannot disturb
        // the iteration.
        order.filter { !all.containsKey(it.key) }
            .forEach { order.remove(it.key) }

        for ((mediaTrack, model) in all) {
            // Role is tested before screen share, hand and video, so a non-OTHER participant's
            // screen share lands in ADMINS; each track gets only the first matching group.
            var group: Group = when {
                mediaTrack.participantId == me -> Group.ME
                mediaTrack == pinned -> Group.PINNED
                model.state.role != OTHER -> Group.ADMINS
                mediaTrack.type == SCREEN_CAPTURE -> Group.SCREENS
                model.state.isHandUp -> Group.HANDS
                model.state.hasVideo -> Group.VIDEOS
                else -> Group.DEFAULT
            }
            val info = order.getOrPut(mediaTrack) { ParticipantMediaTrackOrderInfo(mediaTrack, now, group, model) }
            val wasTalking = info.model.state.isTalking || info.model.state.tribuneReason.isPrimarySpeaker
            val isTalking = model.state.isTalking || model.state.tribuneReason.isPrimarySpeaker

            // A talk lasting longer than TALKING_TIMEOUT starts a new speaking window
            val longTalk =
                if (isTalking) now - (info.talkStartTime ?: 0) > TALKING_TIMEOUT
                else false
            val justNoTalk =
                if (wasTalking) !isTalking
                else false

            info.talkEndTime = when {
                longTalk -> {
                    info.talkStartTime = now
                    now
                }
                isTalking || justNoTalk ->
                    now
                else ->
                    info.talkEndTime
            }

            // Unlike defaultSort, VIDEOS tracks are promoted as well, so a recent talker with
            // video moves above other video tracks.
            if (now - (info.talkStartTime ?: 0) <= TALKING_TIMEOUT && (group == Group.DEFAULT || group == Group.VIDEOS)) {
                group = Group.SPEAKERS
            }
            info.group = group
            info.model = model
        }

        return mutableListOf<ParticipantMediaTrackModel>().apply {
            // With this dev flag set, the list follows order's own iteration order, yet the groups
            // and talk times above are still updated for getFocused and later calls.
            if (BuildType.devFeatures.vkVcs.disableParticipantPriority) {
                addAll(order.values.map { it.model })
            } else {
                addAll(order.values.sortedWith(defaultComparator).map { it.model })
            }
        }
    }

    // Returns a foreign track with maxPriority at once, otherwise the first track of the highest priority found
    private fun findFocus(
        order: Iterable<ParticipantMediaTrackOrderInfo>,
        maxPriority: Int,
        getPriority: (ParticipantMediaTrackOrderInfo) -> Int?
    ): ParticipantMediaTrackOrderInfo? {
        // Keeps the first candidate seen for each priority, so ties go to the earlier track in
        // iteration order.
        val prioritizedOrdered = mutableMapOf<Int, ParticipantMediaTrackOrderInfo>()
        order.forEach { item ->
            if (item.mediaTrack.participantId != me) {
                getPriority(item)?.let { priority ->
                    if (priority == maxPriority) {
                        // forEach is inline, so this returns from findFocus itself.
                        return item
                    } else if (!prioritizedOrdered.containsKey(priority)) {
                        prioritizedOrdered[priority] = item
                    }
                }
            }
        }
        // Example: foreign A scored 1, B 2 and C 2 give {1=A, 2=B} and return B; with no
        // candidates the result is null.
        return prioritizedOrdered.keys.maxOrNull()?.let { prioritizedOrdered[it] }
    }

    /**
     * Mutable per-track state kept in the order map across calls: first-seen time, current group
     * and model, and the talk window.
     */
    class ParticipantMediaTrackOrderInfo(
        val mediaTrack: ConversationVideoTrackParticipantKey,
        private val eventTime: Long,
        var group: Group,
        var model: ParticipantMediaTrackModel,
        var talkStartTime: Long? = null,
        var talkEndTime: Long? = null
    ) {
        /**
         * Recomputed from the current model on every read as the sum of each reason's
         * priorityMask; hand-up, video and primary-speaker reasons count only in ZOOM mode,
         * talking and screen share in any mode.
         */
        private val tribunePriority: Int
            get() {
                val reasons = mutableSetOf<ReasonMask>()
                if (MODE == ZOOM) {
                    if (model.state.tribuneReason.handUpTime != null) {
                        reasons.add(HAND_UP)
                    }
                    if (model.state.tribuneReason.hasVideo) {
                        reasons.add(HAS_VIDEO)
                    }
                    if (model.state.tribuneReason.isPrimarySpeaker) {
                        reasons.add(PRIMARY_SPEAKER)
                    }
                }
                if (model.state.tribuneReason.isTalking) {
                    reasons.add(TALKING)
                }
                if (model.state.tribuneReason.hasScreenShare) {
                    reasons.add(SHARE_SCREEN)
                }
                return reasons.sumOf { it.priorityMask }
            }

        fun compareTribunePriority(
            other: ParticipantMediaTrackOrderInfo,
            onEqual: (ParticipantMediaTrackOrderInfo, ParticipantMediaTrackOrderInfo) -> Int
        ): Int {
            // Higher priority first, as the groups themselves are ordered.
            val c = other.tribunePriority.compareTo(tribunePriority)
            // A positive c means other has the higher priority and sorts first.
            return if (c != 0) return c
            else onEqual(this, other)
        }

        /**
         * Earlier first-seen time sorts first.
         */
        fun compareEventTime(other: ParticipantMediaTrackOrderInfo) =
            eventTime.compareTo(other.eventTime)

        fun compareHandUpTime(
            other: ParticipantMediaTrackOrderInfo,
            onEqual: (ParticipantMediaTrackOrderInfo, ParticipantMediaTrackOrderInfo) -> Int
        ) =
            compareTimeAsc(this.model.state.tribuneReason.handUpTime, other.model.state.tribuneReason.handUpTime) {
                onEqual(this, other)
            }

        fun compareStartTalkTime(
            other: ParticipantMediaTrackOrderInfo,
            onEqual: (ParticipantMediaTrackOrderInfo, ParticipantMediaTrackOrderInfo) -> Int
        ) =
            compareTimeDesc(this.talkStartTime, other.talkStartTime) {
                onEqual(this, other)
            }

        fun compareEndTalkTime(
            other: ParticipantMediaTrackOrderInfo,
            onEqual: (ParticipantMediaTrackOrderInfo, ParticipantMediaTrackOrderInfo) -> Int
        ) =
            compareTimeDesc(this.talkEndTime, other.talkEndTime) {
                onEqual(this, other)
            }

        /**
         * Earlier time first, and a present time precedes a null; two nulls defer to onEqual. For
         * example, 5 against 9 gives -1, and 5 against null gives -1.
         */
        private fun compareTimeAsc(a: Long?, b: Long?, onEqual: () -> Int): Int {
            if (a != null) {
                if (b != null) {
                    val c = a.compareTo(b)
                    if (c != 0) return c
                    else return onEqual()
                } else {
                    return -1
                }
            } else {
                if (b != null) {
                    return 1
                } else {
                    return onEqual()
                }
            }
        }

        /**
         * Later time first through the negated comparison, but a present time still precedes a
         * null. For example, 9 against 5 gives -1, and null against 5 gives 1.
         */
        private fun compareTimeDesc(a: Long?, b: Long?, onEqual: () -> Int): Int {
            if (a != null) {
                if (b != null) {
                    val c = a.compareTo(b)
                    if (c != 0) return -c
                    else return onEqual()
                } else {
                    return -1
                }
            } else {
                if (b != null) {
                    return 1
                } else {
                    return onEqual()
                }
            }
        }
    }

    /**
     * The comparator ranks groups by explicit checks rather than by ordinal, so a constant it does
     * not check sorts together with DEFAULT.
     */
    enum class Group {
        ME,
        PINNED,
        ADMINS,
        SCREENS,
        HANDS,
        SPEAKERS,
        VIDEOS,
        DEFAULT
    }

    enum class Mode {
        DEFAULT, OLD, ZOOM
    }

    companion object {
        /**
         * Fixed mode read by getSorted, getFocused and tribunePriority.
         */
        val MODE = Mode.ZOOM
        /**
         * Sixty thousand, compared with clock differences both to restart a long talk window and
         * to bound how long a track stays in SPEAKERS.
         */
        private const val TALKING_TIMEOUT = 60 * 1000L
    }
}
