/*
 * Shows a grid of chat backgrounds to pick from inside the master-detail settings screen.
 * inflateSettings builds a RecyclerView whose adapter lists a leading null entry followed by
 * ChatBackgroundStorage.chatBackgrounds, with column count and cell width worked out from the
 * screen width. Tapping a cell opens AppearanceFragment with that cell's background value, and
 * back opens AppearanceFragment with no value. The check mark shows only on the cell whose value
 * equals the current style's chatBackground.
 */
package com.pelmebex.talker.settings.details

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.view.isGone
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R
import com.pelmebex.talker.settings.MasterDetailSettings

import ellevio.messenger.ChatBackgroundStorage
import ellevio.ui.dsl.recyclerView
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.ui.helpers.backgroundColor
import ellevio.utils.OnBackPressedListener
import ellevio.utils.dpToPx
import ellevio.utils.setOnClickOnceListener

class AppearanceBackgroundFragment : SettingsPage(), OnBackPressedListener {


  override val titleResId = R.string.settings_appearance_backgrounds

  private var preview: String? = null


  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    preview = arguments?.getString(ARG_PREVIEW)
    return super.onCreateView(inflater, container, savedInstanceState)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // The grid is rebuilt so that columns and cell widths follow the new screen width.
    inflateSettings(rootView!!.findViewById(R.id.frame))
  }

  override fun inflateSettings(parent: ViewGroup) {
    parent.run {
      (parent.parent as ViewGroup).backgroundColor = Color.WHITE
      8.dpToPx().let { setPadding(it, it, it, it) }
      // Needed because onConfigurationChanged calls this again, and without it a second grid would
      // be stacked under the old one.
      removeAllViews()
      recyclerView {
        layoutManager = GridLayoutManager(context, getColumnCount())
        adapter = BackgroundsAdapter()
        clipToPadding = false
        adjustSystemInsets(bottom = true)
      }
    }
  }

  inner class BackgroundsAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    /**
     * The null entry stays at position 0, ahead of every stored background.
     */
    private val items = mutableListOf<Int?>(null).apply {
      addAll(ChatBackgroundStorage.chatBackgrounds)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.view_style_background_item, parent, false)
      return CustomViewHolder(view)
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
      (holder as CustomViewHolder).bind(items[position])
    }

    /**
     * Each position gets its own view type, so a holder is never reused for a different position.
     */
    override fun getItemViewType(position: Int) = position

    inner class CustomViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
      private val image: ImageView = itemView.findViewById(R.id.image)
      private val pickedImage: ImageView = itemView.findViewById(R.id.pickedImage)

      /**
       * Set by bind and read by the click listener, so a tap always sends the value bound last.
       */
      var value: String = ""

      init {
        image.clipToOutline = true
        itemView.layoutParams = itemView.layoutParams.apply {
          width = getItemWidth()
          // The cell is 7/4 as tall as it is wide; for example, a 120 px wide cell is 210 px tall.
          height = width * 7 / 4
        }
        itemView.setOnClickOnceListener {
          (activity as? MasterDetailSettings)?.navigateTo(AppearanceFragment.newInstance(value))
        }
      }

      fun bind(resId: Int?) {
        value = ChatBackgroundStorage.valueFromImageResId(resId)
        ChatBackgroundStorage.run { image.setChatBackground(value) }
        pickedImage.isGone = value != (activity as? MasterDetailSettings)?.settings?.style?.chatBackground
      }
    }
  }

  // Smallest column count (starting at 3) whose cell width lies between the min and max widths,
  // or 3 when even three columns give cells narrower than the min width
  private fun getColumnCount(): Int {
    // At 1 px per dp, min is 114 and max is 176; a 1080 px screen leaves 1064, which gives 354,
    // 266, 212 and 177 for 3 to 6 columns, all too wide, and then 152 for 7 columns, so 7 is
    // returned.
    val minWidth = 98.dpToPx() + 8.dpToPx() * 2
    val maxWidth = 160.dpToPx() + 8.dpToPx() * 2
    val width = resources.displayMetrics.widthPixels - 8.dpToPx() * 2
    var columnCount = 3
    do {
      // This shadows the outer width and uses integer division, so the result is rounded down.
      val width = width / columnCount
      if (width in minWidth..maxWidth || width < minWidth) {
        break
      }
      columnCount++
    } while (true)
    return columnCount
  }

  /**
   * Repeats the loop in getColumnCount but returns the cell width, so the two loops must stay
   * identical or cells will no longer fill the columns.
   */
  private fun getItemWidth(): Int {
    val minWidth = 98.dpToPx() + 8.dpToPx() * 2
    val maxWidth = 160.dpToPx() + 8.dpToPx() * 2
    val width = resources.displayMetrics.widthPixels - 8.dpToPx() * 2
    var columnCount = 3
    do {
      val width = width / columnCount
      if (width in minWidth..maxWidth || width < minWidth) {
        return width
      }
      columnCount++
    } while (true)
  }

  override fun onBackPressed(toolbarAction: Boolean): Boolean {
    // Returns false outside MasterDetailSettings, which leaves back handling to the caller.
    val settings = activity as? MasterDetailSettings ?: return false
    settings.navigateTo(AppearanceFragment.newInstance())
    return true
  }

  companion object {

    private const val ARG_PREVIEW = "arg1"

    fun newInstance(preview: String) = AppearanceBackgroundFragment().apply {
      arguments = Bundle().also { args ->
        args.putString(ARG_PREVIEW, preview)
      }
    }
  }
}
