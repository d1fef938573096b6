package obnovel

import kotlin.jvm.internal.Intrinsics
import org.webrtc.RTCStats

/**
 * Returns the member [key] of [stats], or null if it is absent.
 * [paramName] is the parameter name reported when [stats] is null.
 */
fun getMember(stats: RTCStats?, paramName: String?, key: String?): Any? {
    // Throws, naming paramName, when stats is null, so the !! below never fails.
    Intrinsics.checkNotNullParameter(stats, paramName)
    return stats!!.members[key]
}
