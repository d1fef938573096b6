// Stand-in for the video-call SDK (not served by any registry): the local and remote ICE candidates of a
// connection.
package obnovel

import org.webrtc.IceCandidate

data class CandidatePair(val local: IceCandidate?, val remote: IceCandidate?) {
    override fun toString() = "${local?.sdp} <-> ${remote?.sdp}"
}
