/*
 * Animates rising progress over at most DURATION milliseconds and applies drops at once, while
 * direct setProgress calls end any running animation first.
 */
package ellevio.ui.elements

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatSeekBar
import kotlin.math.min

/**
 * Плавно меняет значение, при увеличении.
 */
class SmoothSeekBar @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : AppCompatSeekBar(context, attrs, defStyleAttr) {
	private val animator = ValueAnimator().apply {
		interpolator = LinearInterpolator()
		duration = DURATION

		addUpdateListener {
			// Calls the superclass setter directly, because the override would end the animation
			// on every frame.
			super@SmoothSeekBar.setProgress(it.animatedValue as Int)
		}
	}

	override fun setProgress(value: Int) {
		// setProgress may be called from the super constructor, before animator is set
		if (animator?.isRunning == true) {
			animator.end()
		}
		super.setProgress(value)
	}

	fun animateProgressTo(value: Int) {
		if (animator.isRunning) {
			animator.end()
		}

		if (value - progress == 0) {
			return
		}

		// Анимируем, только если увеличиваем значение
		if (value - progress > 0) {
			// The duration equals the rise in milliseconds, capped at DURATION: a rise of 30 takes
			// 30ms and a rise of 500 takes 100ms.
			animator.duration = min(DURATION, (value - progress).toLong())
		} else {
			animator.duration = 0
		}

		animator.setIntValues(progress, value)
		animator.start()
	}

	/**
	 * Ending the animator here jumps the progress straight to its target.
	 */
	override fun onDetachedFromWindow() {
		if (animator.isRunning) {
			animator.end()
		}
		super.onDetachedFromWindow()
	}

	companion object {
		private const val DURATION = 100L
	}
}
