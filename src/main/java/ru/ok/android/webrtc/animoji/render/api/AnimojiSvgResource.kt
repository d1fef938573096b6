/*
 * Describes a closeable SVG source whose content may come as a file or raw bytes, plus a
 * background color.
 */
package ru.ok.android.webrtc.animoji.render.api

import java.io.Closeable
import java.io.File

interface AnimojiSvgResource : Closeable {

    fun prepare()

    /**
     * Both accessors are nullable, so callers must handle either form being absent.
     */
    fun asFile(): File?

    fun asData(): ByteArray?

    fun bgColorRGB(): Int

    override fun close()
}
