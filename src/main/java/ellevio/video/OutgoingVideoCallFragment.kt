package ellevio.video

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.vc.TrueConfSDK

class OutgoingVideoCallFragment : Fragment() {


    private lateinit var rootView: View
    /**
     * Looked up on each access, so it follows rootView after re-inflation.
     */
    private val hangUpButton: View get() = rootView.findViewById(R.id.btn_hangup)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_outgoing_videocall, null)

        // Hanging up goes through acceptCall with false, as on the incoming screen.
        hangUpButton.setOnClickListener {
            val isCallAccepted = false
            TrueConfSDK.getInstance().acceptCall(isCallAccepted)
        }
        return rootView
    }

    // Re-inflates the layout into the existing container so it matches the new configuration
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val inflater = LayoutInflater.from(activity)
        val parentView = view as? ViewGroup ?: return
        // Also reassigns rootView and rebinds the hang-up listener.
        val newView = onCreateView(inflater, parentView, null)
        parentView.removeAllViews()
        // Inflated without a parent, the new layout fills the old root as its own root does.
        parentView.addView(newView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
