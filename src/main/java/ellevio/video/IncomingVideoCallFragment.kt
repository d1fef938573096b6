package ellevio.video

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.vc.TrueConfSDK

class IncomingVideoCallFragment: Fragment() {

    private lateinit var rootView: View
    /**
     * Looked up on each access, so they follow rootView after it is replaced.
     */
    private val acceptButton: View get() = rootView.findViewById(R.id.btn_accept)
    private val hangUpButton: View get() = rootView.findViewById(R.id.btn_hangup)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // No parent is passed, so the view is returned unattached for the caller to add.
        rootView = inflater.inflate(R.layout.fragment_incoming_videocall, null)

        hangUpButton.setOnClickListener {
            val isCallAccepted = false
            TrueConfSDK.getInstance().acceptCall(isCallAccepted)
        }

        acceptButton.setOnClickListener {
            val isCallAccepted = true
            TrueConfSDK.getInstance().acceptCall(isCallAccepted)
        }
        return rootView
    }

    // Re-inflates the layout into the existing container so it matches the new configuration
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val inflater = LayoutInflater.from(activity)
        // The fragment's own view stays the container, so the fragment manager still removes it.
        val parentView = view as? ViewGroup ?: return
        // Also reassigns rootView and rebinds both click listeners to the new layout.
        val newView = onCreateView(inflater, parentView, null)
        parentView.removeAllViews()
        // Inflated without a parent, the new layout fills the old root as its own root does.
        parentView.addView(newView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
