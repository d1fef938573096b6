/*
 * Reports whether the soft keyboard is showing by comparing the root view's full height with the
 * window's visible frame on each global layout pass. It converts the gap to density-independent
 * pixels and notifies the listener only when the state changes; the companion helper attaches a
 * detector to an activity's content view.
 */
package com.pelmebex.talker.login

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.appcompat.app.AppCompatActivity

class KeyboardVisibility(
    context: Context,
    val rootView: View,
    val listener: Listener,
) : ViewTreeObserver.OnGlobalLayoutListener {
    interface Listener {
        fun onKeyboardVisibilityChanged(visible: Boolean)
    }
    
    private var r = Rect()
    /**
     * Null until the first layout pass, so that pass always reports a state.
     */
    private var visible: Boolean? = null
    private val screenDensity = context.resources.displayMetrics.density

    override fun onGlobalLayout() {
        rootView.getWindowVisibleDisplayFrame(r)
        // E.g. root 2400 px, visible frame 1600 px, density 2.75: 800 / 2.75 ≈ 291 dp, above 100,
        // so visible.
        val keyboardHeight = (rootView.rootView.height - r.height()) / screenDensity //logical pixels
        val isVisible = keyboardHeight > KEYBOARD_HEIGHT_THRESHOLD
        if (visible != isVisible) {
            visible = isVisible
            listener.onKeyboardVisibilityChanged(isVisible)
        }
    }
    
    companion object {
        private const val KEYBOARD_HEIGHT_THRESHOLD: Int = 100
        
        fun addListener(activity: AppCompatActivity, listener: Listener) {
            val parentLayout: ViewGroup = activity.findViewById(android.R.id.content)
            val listener = KeyboardVisibility(activity, parentLayout, listener)
            parentLayout.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
    }
}
