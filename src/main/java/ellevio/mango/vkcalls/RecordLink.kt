/*
 * States of fetching a call recording link; a ready link always has its main link, while preview
 * and HLS links may be absent.
 */
package ellevio.mango.vkcalls

sealed class RecordLink {
    data object Requesting : RecordLink()
    data object Processing : RecordLink()
    class Failed(val error: Throwable) : RecordLink()
    class Ready(val previewLink: String?, val link: String, val linkHls: String?) : RecordLink()
}
