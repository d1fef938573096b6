/*
 * Holds one camera effect tile in a RecyclerView. The tile shows either a bitmap preview, a
 * drawable resource or a busy state, with an optional name label and a selection marker. Both bind
 * variants and bindBusy set the image, label visibility and busy visibility together, so a
 * recycled holder does not keep the previous tile's look. Taps are debounced through shared
 * top-level click state before reaching the Listener, while long clicks go straight through.
 */
package com.pelmebex.talker.settings.details

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.databinding.ViewCameraEffectItemBinding
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

internal class CameraEffectItemViewHolder(
    val view: ViewCameraEffectItemBinding,
    val listener: Listener
) : RecyclerView.ViewHolder(view.root) {

    interface Listener {
        fun onItemClick(viewHolder: CameraEffectItemViewHolder)
        fun onItemLongClick(viewHolder: CameraEffectItemViewHolder)
    }

    fun bind(image: Bitmap, name: Int = 0) {
        view.image.apply {
            setImageBitmap(image)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        // A name of 0 means no label. For example, bind(bitmap) with the default hides the name
        // view, while any nonzero string id is set and shown.
        if (name != 0) view.name.setText(name)
        view.name.isGone = name == 0
        view.busy.isGone = true
    }

    fun bind(resId: Int, name: Int = 0) {
        view.image.apply {
            setImageResource(resId)
            // Resource icons are centered without scaling, unlike bitmaps, which are cropped to
            // fill the tile.
            scaleType = ImageView.ScaleType.CENTER
        }
        if (name != 0) view.name.setText(name)
        view.name.isGone = name == 0
        view.busy.isGone = true
    }

    fun bindBusy() {
        // Clears the image so a recycled tile shows no stale preview while busy.
        view.image.setImageDrawable(null)
        view.name.isGone = true
        view.busy.isVisible = true
    }

    fun highlight(selected: Boolean) {
        // The bind calls and bindBusy leave the selection marker as it is, so it must be set
        // separately for each position.
        view.selection.isVisible = selected
    }

    init {
        view.root.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Ignores repeated clicks on the same view within ONCE_CLICK_TIMEOUT
                val identityHashCode = System.identityHashCode(v)
                // The last view and click time live in shared top-level variables. A click on
                // another view in between therefore starts a new window for this one.
                if (setOnClickOnceListener_lastView == identityHashCode &&
                    SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
                ) return
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                listener.onItemClick(this@CameraEffectItemViewHolder)
            }
        })
        view.root.setOnLongClickListener {
            listener.onItemLongClick(this)
            // Returning true consumes the long press, so no click follows it.
            true
        }
    }
}
