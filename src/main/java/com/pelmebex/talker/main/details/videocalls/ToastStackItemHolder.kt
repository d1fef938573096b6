/*
 * Inflates one toast row and exposes its image, title and tint to the stack view, which orders and
 * expires rows using persistent and timestamp.
 */
package com.pelmebex.talker.main.details.videocalls

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ViewToastStackItemBinding

class ToastStackItemHolder(
    context: Context,
    parent: ViewGroup,
    tagValue: Any,
    val persistent: Boolean
) : ToastStackItem {

    override var tag: Any = tagValue
        private set

    private val views = ViewToastStackItemBinding.inflate(LayoutInflater.from(context), parent, false)
    /**
     * Persistent rows get Long.MAX_VALUE, so they never reach an expiry time.
     */
    val timestamp = if (persistent) Long.MAX_VALUE else System.currentTimeMillis()

    val view: FrameLayout = views.root

    override var colorRes: Int = R.color.videocall_notice_join_background
        set(value) {
            field = value
            // The setter applies the tint at once, so a delegate only needs to assign the resource
            // id.
            view.backgroundTintList = ContextCompat.getColorStateList(view.context, value)
        }

    override val image: ImageView = views.image

    override val title: TextView = views.title

    fun updateTag(newValue: Any) {
        this.tag = newValue
    }
}
