// Stand-in for the Emojicon library (com.rockerhieu.emojicon, not served by Maven Central): a
// TextView that marks the emoji of its text through EmojiBuilder.
package com.rockerhieu.emojicon.elements

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.rockerhieu.emojicon.EmojiBuilder

open class EmojiconTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    override fun setText(text: CharSequence?, type: BufferType?) {
        if (text.isNullOrEmpty()) {
            super.setText(text, type)
            return
        }
        val builder = SpannableStringBuilder(text)
        EmojiBuilder.addEmojis(context, builder, textSize.toInt(), 0)
        super.setText(builder, type)
    }
}
