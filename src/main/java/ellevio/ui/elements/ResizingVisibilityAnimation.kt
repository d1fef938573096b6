package ellevio.ui.elements

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

class ResizingVisibilityAnimation : Animation() {
	private var view: View? = null
	private var show = false
	private var measuredHeight = 0

	init {
		duration = 200
	}

	fun startOnView(view: View, show: Boolean) {
		// Cancel and reset first so one instance can be restarted mid-run on another view or in
		// the other direction.
		cancel()
		reset()

		this.view = view
		this.show = show

		if (show) {
			if (measuredHeight == 0 && view.measuredHeight == 0) {
				// a view never measured (gone from the start, or shown by the caller just now) has no
				// height yet, so measure it against its parent's width
				val parentWidth = (view.parent as? View)?.width ?: 0
				view.measure(
					View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
				)
				measuredHeight = view.measuredHeight
			}
			view.visibility = View.VISIBLE
		}

		view.startAnimation(this)
	}

	override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
		val v = view ?: return

		// The height is captured once and kept for later runs, so a later change in content height
		// is not picked up.
		if (measuredHeight == 0 && v.visibility == View.VISIBLE) {
			// will not perform size change if the view is gone
			measuredHeight = v.measuredHeight
		}

		val value = if (show) interpolatedTime else 1f - interpolatedTime

		v.layoutParams.height = (measuredHeight * value).toInt()
		v.requestLayout()

		// Hides the view once the height is at or below about 10% of the full height.
		if (!show && interpolatedTime > .9f) {
			v.visibility = View.GONE
		}
	}

	override fun willChangeBounds() = true
}
