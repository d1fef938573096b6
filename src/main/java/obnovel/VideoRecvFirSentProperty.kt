/*
 * Stateless function value returning a Ssrc.VideoRecv entry's firSent as a Long.
 */
package obnovel

import ru.ok.android.webrtc.stat.rtc.Ssrc

/** Property reference Ssrc.VideoRecv::firSent */
object VideoRecvFirSentProperty : (Ssrc.VideoRecv) -> Long {
    override fun invoke(vr: Ssrc.VideoRecv): Long = vr.firSent
}
