package ellevio.geo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.gms.maps.MapFragment

class TouchableMapFragment : MapFragment() {
    private lateinit var originalView: View
    private var onTouchListener: View.OnTouchListener? = null

    // We need our own MapFragment based fragment, since we need to do additional processing
    // on the view that is returned by onCreateView of its parent class.
    fun setOnTouchListener(listener: View.OnTouchListener) {
        this.onTouchListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // getView() returns this field only while the fragment's view exists, and null
        // otherwise.
        originalView = super.onCreateView(inflater, container, savedInstanceState)

        // Wraps the map view to report every touch to the listener before normal dispatch
        val touchView = object : FrameLayout(activity) {

            override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                // The listener sees every event, including ones the map consumes. Its result is
                // ignored, so it cannot stop dispatch.
                onTouchListener?.onTouch(originalView, ev)
                return super.dispatchTouchEvent(ev)
            }
        }

        touchView.addView(originalView)
        return touchView
    }

    /**
     * This returns the inner map view, not the wrapping FrameLayout actually attached.
     */
    override fun getView() = if (super.getView() != null) originalView else null
}
