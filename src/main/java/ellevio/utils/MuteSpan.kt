/*
 * Builds text followed by a muted-notification icon. The two icon drawables are cached in this
 * singleton after the first call.
 */
package ellevio.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import ellevio.ui.elements.spans.EndEllipsisTextSpan
import ellevio.ui.elements.spans.VerticalImageSpan

object MuteSpan {
    private var muteChatListDrawable: Drawable? = null
    private var muteChatDrawable: Drawable? = null

    /**
     * chatList picks the chat-list icon, otherwise the toolbar icon. If no drawable is available,
     * the plain text is returned.
     */
    fun build(context: Context, text: String, chatList: Boolean, reservedWidth: Int = 0): SpannableStringBuilder {
        if (muteChatListDrawable == null) {
            muteChatListDrawable = ContextCompat.getDrawable(context, R.drawable.chats_list_icon_notification_off)
            // Bounds are set to the intrinsic size once, so the cached drawable is always drawn at
            // that size.
            muteChatListDrawable?.setBounds(0, 0, muteChatListDrawable!!.intrinsicWidth, muteChatListDrawable!!.intrinsicHeight)
        }

        if (muteChatDrawable == null) {
            muteChatDrawable = ContextCompat.getDrawable(context, R.drawable.chat_toolbar_icon_notification_off)
            muteChatDrawable?.setBounds(0, 0, muteChatDrawable!!.intrinsicWidth, muteChatDrawable!!.intrinsicHeight)
        }

        val drawable = if(chatList) muteChatListDrawable else muteChatDrawable
        if (drawable == null) {
            return SpannableStringBuilder(text)
        }

        val span = VerticalImageSpan(drawable)

        return SpannableStringBuilder(text).apply {
            // The text span gets the icon width plus reservedWidth, e.g. 24 + 16 = 40 pixels. The
            // appended space carries the icon span.
            setSpan(EndEllipsisTextSpan(drawable.intrinsicWidth + reservedWidth, text), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            appendSpanned(" ", span, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
