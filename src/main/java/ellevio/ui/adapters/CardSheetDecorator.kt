/*
 * Lays rows out as shadowed card sheets in a RecyclerView, choosing spacing and decoration by the
 * type of each row's holder. getItemOffsets adds side offsets for every row and extra top or
 * bottom space for headers and footers. onDraw then stretches a matching nine-patch shadow beyond
 * each child's bounds into that space. Headers and sheet items may also get a bottom divider line.
 */
package ellevio.ui.adapters

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.NinePatchDrawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R

/**
 * paddings and firstItemTopPaddingExtra are vars and are read again on each getItemOffsets call.
 */
internal class CardSheetDecorator(context: Context, var paddings: Rect, var firstItemTopPaddingExtra: Int = 0) : RecyclerView.ItemDecoration()
{
  private val headerShadow = ContextCompat.getDrawable(context, R.drawable.card_sheet_header_shadow) as NinePatchDrawable
  private val itemShadow = ContextCompat.getDrawable(context, R.drawable.card_sheet_item_shadow) as NinePatchDrawable
  private val footerShadow = ContextCompat.getDrawable(context, R.drawable.card_sheet_footer_shadow) as NinePatchDrawable

  private val divider = Paint().apply {

    color = ContextCompat.getColor(context, R.color.colorGroupDivider)
    strokeWidth = context.resources.getDimension(R.dimen.rv_item_divider_height)
  }

  // Hard-coded paddings
  private val headerShadowBounds = Rect(6, 6, 6, 0)
  /**
   * Each rect is how far its shadow reaches past the view on each side; getItemOffsets adds the
   * same amounts so the shadow has room to draw.
   */
  private val itemShadowBounds = Rect(6, 0, 6, 0)
  private val footerShadowBounds = Rect(6, 0, 6, 6)

  override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State)
  {
    super.getItemOffsets(outRect, view, parent, state)

    val pos = parent.getChildAdapterPosition(view)
    val itemCount = state.itemCount
    val holder = parent.getChildViewHolder(view) ?: return

    when (holder)
    {
      is CardSheetHeader.ViewHolder -> {

        // A header at adapter position 0 gets the full top padding plus the extra, and later
        // headers get half: with paddings.top 16 and extra 8, the first header's top grows by 6 +
        // 24 = 30 and any other header's by 6 + 8 = 14.
        val top = if (pos == 0)
        {
          paddings.top + firstItemTopPaddingExtra
        }
        else paddings.top / 2

        outRect.top    += headerShadowBounds.top + top
        outRect.left   += headerShadowBounds.left + paddings.left
        outRect.right  += headerShadowBounds.right + paddings.right
      }
      is CardSheetFooter.ViewHolder -> {

        // Footers before the last adapter row get half the bottom padding and the last footer gets
        // all of it, mirroring the header rule.
        val bottom = if (pos != itemCount - 1)
        {
          paddings.bottom / 2
        }
        else paddings.bottom

        outRect.bottom  += footerShadowBounds.bottom + bottom
        outRect.left    += footerShadowBounds.left + paddings.left
        outRect.right   += footerShadowBounds.right + paddings.right
      }
      else -> { // CardSheetItem

        // Items get only side offsets, so consecutive items stack with no vertical gap.
        outRect.left    += itemShadowBounds.left + paddings.left
        outRect.right   += itemShadowBounds.right + paddings.right
      }
    }
  }

  private fun drawDivider(child: View, canvas: Canvas, padding: Int)
  {
    val lp = child.layoutParams as RecyclerView.LayoutParams
    // The line sits inside the child's bottom edge, including its bottom margin, by one stroke
    // width; padding insets only its left end.
    val bottom = child.bottom + lp.bottomMargin.toFloat() - divider.strokeWidth

    canvas.drawLine(child.left.toFloat() + padding, bottom, child.right.toFloat(), bottom, divider)
  }

  override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State)
  {
    super.onDraw(canvas, parent, state)

    val count = parent.childCount

    var view: View
    var holder: RecyclerView.ViewHolder?

    for (i in 0 until count)
    {
      view = parent.getChildAt(i)

      holder = parent.getChildViewHolder(view)

      if (holder == null)
      {
        continue
      }

      when (holder)
      {
        is CardSheetHeader.ViewHolder -> {

          // The header shadow reaches past the top and sides but stops at the view's bottom.
          headerShadow.setBounds(view.left - headerShadowBounds.left, view.top - headerShadowBounds.top,
            view.right + headerShadowBounds.right, view.bottom)
          headerShadow.draw(canvas)

          // This is the holder's own flag from its last bind, true only when the header wanted a
          // divider and shows a title.
          if (holder.hasDivider)
          {
            drawDivider(view, canvas, 0)
          }
        }
        is CardSheetFooter.ViewHolder -> {

          footerShadow.setBounds(view.left - footerShadowBounds.left, view.top,
            view.right + footerShadowBounds.right, view.bottom + footerShadowBounds.bottom)
          footerShadow.draw(canvas)
        }
        else -> { // CardSheetItem

          itemShadow.setBounds(view.left - itemShadowBounds.left, view.top,
            view.right + itemShadowBounds.right, view.bottom)
          itemShadow.draw(canvas)

          // Holders that are not CardSheetItem.ViewHolder, or have no sheet, get a shadow but no
          // divider.
          val sheet = if (holder is CardSheetItem.ViewHolder) (holder).sheet else null
          if (sheet != null && sheet.hasDividers)
          {
            val nextPos = parent.getChildAdapterPosition(view) + 1
            val adapter = parent.adapter

            if (adapter is CardSheetAdapter)
            {
              val next = adapter.itemByPosition(nextPos)

              // No divider before the footer or a collapser
              if (next != null && next !is CardSheetFooter && next !is CardSheetCollapser)
              {
                drawDivider(view, canvas, sheet.dividerPadding)
              }
            }
          }
        }
      }
    }
  }
}
