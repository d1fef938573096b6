/*
 * Draws a vertical scroll indicator: a centered column of line segments, one per item, with the
 * selected one in its own paint. At most three segments fit fully inside the padded area. One
 * neighbour above and one below are added and drawn faded when they cross an edge. Setting the
 * count, the selection or a dimension redraws, and strokeWidth also copies the new width into all
 * three paints through rebuildPaint.
 */
package ellevio.ui.elements

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Range
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R

class ScrollItemsView @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
	var itemsCount = 0
		set(value) {
			check(value >= 0)
			if (field == value) return
			field = value
			invalidate()
		}

	private val maxItemsCount = 3
	/**
	 * An out-of-range stored index reads as the last item, or 0 when empty; with 5 items and -1
	 * stored it reads 4. The setter drops out-of-range values, so set itemsCount before selecting.
	 */
	var selectedItem = -1
		get() {
			return if (field < 0 || field >= itemsCount) {
				Math.max(0, itemsCount - 1)
			} else {
				field
			}
		}
		set(value) {
			if (value < 0 || value >= itemsCount) return
			field = value
			invalidate()
		}

	var strokeWidth: Float = 2f
		set(value) {
			field = value
			rebuildPaint()
			invalidate()
		}

	var spacing: Float = 4f
		set(value) {
			field = value
			invalidate()
		}

	var offside: Float = 16f
		set(value) {
			field = value
			invalidate()
		}

	private val selectedPaint = Paint().apply {
		style = Paint.Style.STROKE
		isAntiAlias = true
		strokeCap = Paint.Cap.ROUND
		strokeWidth = 2f
	}

	private val itemPaint = Paint().apply {
		style = Paint.Style.STROKE
		isAntiAlias = true
		strokeCap = Paint.Cap.ROUND
		strokeWidth = 2f
	}

	private val halfItemPaint = Paint().apply {
		style = Paint.Style.STROKE
		isAntiAlias = true
		strokeCap = Paint.Cap.ROUND
		strokeWidth = 2f
		alpha = 0x50
	}

	private val drawRectF = RectF()

	init {
		val a = context.obtainStyledAttributes(attrs, R.styleable.ScrollItemsView)
		try {
			offside = a.getDimension(R.styleable.ScrollItemsView_ttoffside, 16.0f)
			spacing = a.getDimension(R.styleable.ScrollItemsView_ttspacing, 4.0f)
			strokeWidth = a.getDimension(R.styleable.ScrollItemsView_ttStrokeWidth, 2.0f)

			selectedPaint.color = a.getColor(R.styleable.ScrollItemsView_ttSelectedColor, ContextCompat.getColor(context, R.color.accent_color))
			itemPaint.color = a.getColor(R.styleable.ScrollItemsView_ttItemColor, ContextCompat.getColor(context, R.color.text_secondary_color))
			halfItemPaint.color = itemPaint.color
			// Setting a paint's color replaces its alpha, so the faded alpha is applied again
			// after the color is copied.
			halfItemPaint.alpha = 0x50
		} finally {
			a.recycle()
		}

		rebuildPaint()
		setWillNotDraw(false)
		invalidate()
	}

	private fun rebuildPaint() {
		selectedPaint.strokeWidth = strokeWidth
		itemPaint.strokeWidth = strokeWidth
		halfItemPaint.strokeWidth = strokeWidth
	}

	private fun getVisibleCount() = Math.min(itemsCount, maxItemsCount)

	private fun getVisibleItems(): Range<Int> {
		// The window grows one step on each side per pass until it spans the visible count, and
		// only one side grows at a list edge. With 5 items, selected 4 and 2 steps to add, the
		// first pass gives 3..4 and the second gives 2..4.
		var containersCount = getVisibleCount() - 1
		var start = selectedItem
		var end = selectedItem

		while ((end - start) < containersCount) {
			if (start > 0) {
				start--
			}

			if (end + 1 < itemsCount) {
				end++
			}
		}

		return Range(start, end)
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)

		if (itemsCount == 0) return

		drawRectF.set(
			paddingLeft.toFloat(),
			paddingTop.toFloat(),
			(width - paddingRight).toFloat(),
			(height - paddingBottom).toFloat()
		)

		// Each segment's slot height is the padded height minus offside, shared among the visible
		// items; 100px with offside 16 and 3 items gives 28px.
		val h = (drawRectF.height() - offside) / getVisibleCount()

		var visibleItems = getVisibleItems()

		canvas.save()

		try {
			canvas.clipRect(drawRectF)
			// Segments are drawn at x=0, which is the horizontal center after this shift.
			canvas.translate(drawRectF.centerX(), 0f)
			var y = drawRectF.centerY()

			// Для нечетного количества контейнеров смещаем прорисовку на h / 2 вверх
			if (getVisibleCount() % 2 == 1) {
				y -= h / 2
			}

			// Смещаем прорисовку первого отрезка вверх, пока следующий сдвиг
			// не выведет его за верхнюю границу видимой области
			while (y - h >= drawRectF.top) {
				// Moves the first segment up whole slots while it still starts inside the top
				// edge.
				y -= h
			}

			// Добавляем по одному соседнему элементу снизу и сверху,
			// они рисуются частично видимыми
			if (visibleItems.upper < itemsCount - 1) {
				visibleItems = Range(visibleItems.lower, visibleItems.upper + 1)
			}

			if (visibleItems.lower > 0) {
				visibleItems = Range(visibleItems.lower - 1, visibleItems.upper)
				// Only the neighbour added above moves the start up a slot, because it is drawn
				// before the others.
				y -= h
			}

			for (i in visibleItems.lower..visibleItems.upper) {
				val paint = when {
					// The selected segment always uses the selected paint, even when it is only
					// partly visible.
					i == selectedItem -> selectedPaint
					y < drawRectF.top -> halfItemPaint
					y + h > drawRectF.bottom -> halfItemPaint
					else -> itemPaint
				}

				// Half the spacing is trimmed from each end, so adjacent segments are separated by
				// a gap of spacing.
				canvas.drawLine(0f, y + spacing / 2, 0f, y + h - spacing / 2, paint)
				y += h
			}

		} finally {
			// Restoring in finally undoes the clip and the translation even if drawing throws.
			canvas.restore()
		}
	}
}
