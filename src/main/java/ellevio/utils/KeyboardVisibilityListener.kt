/*
 * Reports keyboard visibility by watching global layouts of an activity's decor view. attach
 * registers and stores a removal task; detach runs it once. Each layout compares the visible frame
 * bottom with the decor height, calling listener only on change.
 */
package ellevio.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

class KeyboardVisibilityListener(val listener: (isVisible: Boolean) -> Unit): ViewTreeObserver.OnGlobalLayoutListener {
  private var isVisible = false
  private var activity: Activity? = null
  private var detachTask: Runnable? = null

  fun attach(activity: Activity) {
    this.activity = activity
    val decorView = activity.window.decorView
    decorView.viewTreeObserver.addOnGlobalLayoutListener(this)
    detachTask = Runnable { decorView.viewTreeObserver.removeOnGlobalLayoutListener(this) }
  }

  fun detach() {
    activity = null
    detachTask?.run {
      detachTask = null
      run()
    }
  }

  override fun onGlobalLayout() {
    val decorView: View? = activity?.window?.decorView
    if (decorView != null) {
      val displayHeight = decorView.height
      val r = Rect()
      decorView.getWindowVisibleDisplayFrame(r)
      // For example, a height of 2000 and a visible bottom of 1200 leave an 800-pixel gap, which
      // counts as visible if it exceeds dpToPx(120).
      val vis = (displayHeight - r.bottom) > dpToPx(120)
      if (isVisible != vis) {
        isVisible = vis
        listener(vis)
      }
    }
  }
}
