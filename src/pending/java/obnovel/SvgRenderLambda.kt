package obnovel

import ru.ok.android.webrtc.animoji.render.AnimojiSharedRenderWrapper
import ru.ok.android.webrtc.opengl.CallOpenGLContext

/**
 * Passes the SVG data to the wrapper's renderer, if one exists, on the GL context.
 */
class SvgRenderLambda(private val renderWrapper: AnimojiSharedRenderWrapper, private val svgBytes: ByteArray, private val svgSize: Int) :
    (CallOpenGLContext) -> Unit {
    override fun invoke(gl: CallOpenGLContext) {
        // With a null renderer this SVG data is dropped, and nothing here retries or queues it.
        renderWrapper.renderer?.acceptSvg(svgBytes, svgSize)
    }
}
