/*
 * Feeds a RecyclerView from a MediaCursor and shows either album buckets or media items, depending
 * on the type passed to setData, with every row sharing that one view type. Bucket rows report
 * taps through Listener.onBucketClick. Media rows add or remove themselves in the shared selected
 * list, which maxSelectedCount caps, and then report the new count; a long press asks for
 * fullscreen instead. Each row's check state is recomputed from selected at bind time, matched by
 * uri, rather than kept in the holder. Thumbnails are loaded through MediaLoader at scaleToSize.
 */
package ellevio.media

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import ellevio.singletons.Clock
import ellevio.singletons.MediaLoader
import ellevio.singletons.MediaLoaderCallback.ItemData
import ellevio.singletons.MediaLoaderCallback.MediaCursor

class GalleryAdapter : RecyclerView.Adapter<GalleryAdapter.ViewHolder>()  {

  companion object {
    const val VIEW_TYPE_BUCKET = 0
    const val VIEW_TYPE_MEDIA = 1
  }

  interface Listener {
    fun onBucketClick(bucketId: String, label: String)
    fun onItemClicked(bucketId: String, position: Int)
    fun onShowFullscreen(bucketId: String, position: Int)
    fun onSelectionUpdated(count: Int)
  }

  private var dataSource: MediaCursor? = null

  /**
   * Applies to every row at once, since getItemViewType returns it for any position.
   */
  private var viewType = VIEW_TYPE_BUCKET

  var listener: Listener? = null
  var selected: MutableList<ItemData> = mutableListOf()
  var scaleToSize = 640
  /**
   * -1 means no limit and 0 turns selection off; a positive value caps the list, so with 3 a tap
   * on a fourth unselected item is ignored.
   */
  var maxSelectedCount = -1

  val selectionNotAvailable: Boolean
    get() = maxSelectedCount == 0

  init {
    // Stable ids come from each cursor item's id in getItemId.
    setHasStableIds(true)
  }

  /**
   * The type is stored even when the cursor is unchanged, but a refresh is only requested when a
   * different cursor object arrives.
   */
  fun setData(type: Int, dataSource: MediaCursor?) {
    this.viewType = type
    if (this.dataSource != dataSource) {
      this.dataSource = dataSource
      notifyDataSetChanged()
    }
  }

  override fun getItemId(position: Int): Long {
    val data = dataSource ?: return super.getItemId(position)
    when (viewType) {
      VIEW_TYPE_BUCKET, VIEW_TYPE_MEDIA -> {
        return data[position].id
      }
      else -> throw IllegalStateException()
    }
  }

  override fun getItemCount(): Int {
    val dataSource = dataSource ?: return 0
    return dataSource.size
  }

  override fun getItemViewType(position: Int): Int = viewType

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    return when (viewType) {
      VIEW_TYPE_BUCKET -> {
        BucketViewHolder(
          LayoutInflater.from(parent.context).inflate(R.layout.mediapicker_gallery_bucket_item, parent, false)
        )
      }
      VIEW_TYPE_MEDIA -> {
        MediaViewHolder(
          LayoutInflater.from(parent.context).inflate(R.layout.mediapicker_gallery_media_item, parent, false)
        )
      }
      else -> throw IllegalStateException()
    }
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val data = getData(position) ?: return
    holder.bind(data, isSelected(position))
  }

  fun getData(position: Int) = dataSource?.get(position)

  private fun isSelected(position: Int): Boolean {
    val data = getData(position) ?: return false
    // Matching by uri lets ItemData from a newly loaded cursor still show as selected.
    return selected.firstOrNull { it.uri == data.uri } != null
  }

  /**
   * Both holder kinds share the thumbnail image view and its loading step.
   */
  abstract inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val imageView: ImageView = itemView.findViewById(ellevio.video.R.id.image)

    open fun bind(data: ItemData, selected: Boolean) {
      MediaLoader.displayMediaThumb(data.uri.toString(), imageView, scaleToSize, null)
    }
  }

  private inner class BucketViewHolder(itemView: View) : ViewHolder(itemView), View.OnClickListener {

    val textView: TextView = itemView.findViewById(androidx.media.R.id.text)

    init {
      itemView.setOnClickListener(this)
    }

    override fun bind(data: ItemData, selected: Boolean) {
      super.bind(data, selected)
      textView.text = data.label
    }

    override fun onClick(v: View) {
      val position = bindingAdapterPosition
      // NO_POSITION occurs while the row is being removed or awaits layout, so the tap is dropped.
      if (position == RecyclerView.NO_POSITION) return
      val item = getData(position) ?: return
      listener?.onBucketClick(item.bucketId, item.label)
    }
  }

  inner class MediaViewHolder(itemView: View) : ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {

    private val checkView: CheckedTextView = itemView.findViewById(R.id.check)
    private val durationBlock: View = itemView.findViewById(R.id.durationBlock)
    private val duration: TextView = itemView.findViewById(R.id.duration)

    init {
      // Read only when the holder is created, so existing holders keep the visibility they were
      // built with.
      checkView.visibility = if (selectionNotAvailable) View.GONE else View.VISIBLE

      checkView.setOnClickListener(this)
      itemView.setOnLongClickListener(this)
      itemView.setOnClickListener(this)
    }

    override fun bind(data: ItemData, selected: Boolean) {
      super.bind(data, selected)
      // Binding sets the scale at once; only a tap in onClick animates it.
      setChecked(selected, false)

      durationBlock.visibility = if(data.duration > 0) View.VISIBLE else View.GONE
      // The duration is divided by 1000 before formatting, so a value of 65000 is passed as 65;
      // rows with zero or negative duration hide the block.
      duration.text = if (data.duration > 0) Clock.formatDuration(data.duration / 1000) else ""
    }

    private fun setChecked(checked: Boolean, animate: Boolean) {
      checkView.isChecked = checked

      // Checked items shrink the thumbnail to 90%.
      val scale = if (checked) 0.9f else 1f
      if (animate) {
        imageView.animate().scaleX(scale).scaleY(scale).setDuration(200L).start()
      } else {
        // Apply the scale without animation
        imageView.scaleX = scale
        imageView.scaleY = scale
      }
    }

    override fun onClick(v: View) {
      val position = bindingAdapterPosition
      if (position == RecyclerView.NO_POSITION) return
      val item = getData(position) ?: return

      // Selection disabled, report the click
      if (selectionNotAvailable) {
        listener?.onItemClicked(item.bucketId, position)
        return
      }

      // handle selection now...
      val i = selected.firstOrNull { it.uri == item.uri }
      val wasSelected = i != null

      // Tapping a selected item always removes it, while adding one needs room under the cap; when
      // the list is full, the method returns before the visuals or the listener change.
      if (wasSelected) {
        selected.remove(i!!)
      } else if (maxSelectedCount == -1 || selected.size < maxSelectedCount) {
        selected.add(item)
      } else {
        // Selection is full
        return
      }

      // Update visuals
      setChecked(!wasSelected, true)
      // The listener receives the size after the add or remove.
      listener?.onSelectionUpdated(selected.size)
    }

    override fun onLongClick(v: View?): Boolean {
      val position = bindingAdapterPosition
      if (position == RecyclerView.NO_POSITION) return true
      val item = getData(position) ?: return true
      listener?.onShowFullscreen(item.bucketId, position)
      // Returning true consumes the long press, even when no item is found.
      return true
    }
  }
}
