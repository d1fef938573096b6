package ellevio.ui.elements.spans

import android.text.TextPaint
import android.text.style.URLSpan

/**
 * A link that keeps the link colour but draws no underline.
 */
class URLSpanNoUnderline(url: String?) : URLSpan(url) {
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }
}
