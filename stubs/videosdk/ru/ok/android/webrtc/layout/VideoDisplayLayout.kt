// Stand-in for the video-call SDK (not served by any registry): the size and fit the app wants a track in.
package ru.ok.android.webrtc.layout

data class VideoDisplayLayout(val width: Int, val height: Int, val fit: Fit) {
    enum class Fit { CONTAIN, COVER }

    class Builder {
        private var width = 0
        private var height = 0
        private var fit = Fit.COVER

        fun setWidth(width: Int) = apply { this.width = width }
        fun setHeight(height: Int) = apply { this.height = height }
        fun setFit(fit: Fit) = apply { this.fit = fit }
        fun build() = VideoDisplayLayout(width, height, fit)
    }
}
