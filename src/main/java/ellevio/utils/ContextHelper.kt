/*
 * Holds one Handler bound to the main thread's looper.
 */
package ellevio.utils

import android.os.Handler
import android.os.Looper

internal object ContextHelper {
    val handler = Handler(Looper.getMainLooper())
}
