/*
 * Shows a long toast with a custom layout that the user can dismiss by tapping its body. The code
 * overload formats the callback-order error string with the numeric code. Before showing the
 * toast, it tries through reflection to rewrite the toast window's flags so touches reach it. Taps
 * are debounced with the shared last-view and last-clicked globals from ellevio.utils.
 */
package ellevio.mango.Calls

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.Toast

import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.CustomToastBinding

import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

// Reaches the toast's hidden window params so the toast window can take clicks.
private fun makeClickable(toast: Toast) {
  // getWindowParams is looked up reflectively, and any failure is swallowed, so the toast still
  // shows with its default window flags.
  try {
    (Class.forName("android.widget.Toast")
      .getDeclaredMethod("getWindowParams")
      .invoke(toast) as? WindowManager.LayoutParams)?.apply {
        // Assigning rather than or-ing replaces every existing flag, clearing any touch-blocking
        // flag while keeping the window unfocusable.
        flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    }
  } catch (e: Throwable) { }
}

fun showToast(context: Context, code: Int) =
  showToast(context, context.getString(R.string.callback_order_error, code))

fun showToast(context: Context, text: String) {
  val binding = CustomToastBinding.inflate(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater, null, false)
  val toast = Toast(context).apply {
    duration = Toast.LENGTH_LONG
    view = binding.root
  }

  // Runs before show so the changed params are in place when the window is added.
  makeClickable(toast)

  binding.text.text = text
  // Ignores repeated clicks on the same view within the click timeout.
  binding.toastContent.setOnClickListener { view ->
    val identityHashCode = System.identityHashCode(view)
    // A second tap on the same view less than ONCE_CLICK_TIMEOUT ms after the last recorded click
    // is ignored. Since the globals are shared, a click elsewhere resets the check.
    if (setOnClickOnceListener_lastView == identityHashCode &&
        SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) {
      return@setOnClickListener
    }
    setOnClickOnceListener_lastView = identityHashCode
    setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
    toast.cancel()
  }
  toast.show()
}
