/*
 * Inflates the layout chosen by a subclass through contentLayoutId into rootView, tracks whether
 * the fragment is paused, and offers typed view lookups against rootView plus helpers that create
 * the arguments Bundle on demand. The lookups only work after onCreateView has set rootView.
 */
package ellevio.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ellevio.utils.FragmentWithResult

abstract class BaseFragment : FragmentWithResult() {
    var rootView: View? = null

    /**
     * Starts true, so the fragment counts as paused until its first onResume.
     */
    protected var isPaused = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(contentLayoutId, container, false)

        return rootView
    }

    abstract val contentLayoutId: Int

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.w("FragmentWithResult", "TODO")
    }

    override fun onPause() {
        super.onPause()

        isPaused = true
    }

    override fun onResume() {
        // Cleared before super.onResume, so code that runs inside the superclass resume already
        // sees the fragment as active.
        isPaused = false

        super.onResume()
    }

    fun <T : View> bindViewById(id: Int): T {
        // Throws if rootView is still null or no view has this id, so only use it for views the
        // layout always contains.
        return rootView?.findViewById<T>(id)!!
    }

    /**
     * Returns null both when rootView is unset and when the id is missing.
     */
    fun <T : View?> bindViewByIdOrNull(id: Int): T? {
        return rootView?.findViewById<T>(id)
    }

    /** Runs [block] on the fragment's arguments, creating them first when there are none. */
    fun arguments(block: Bundle.() -> Unit) {
        (arguments ?: Bundle().also { arguments = it }).block()
    }

    companion object {
        /** Fills the fragment's arguments through [block] and returns the fragment. */
        fun <T : Fragment> T.withArguments(retainInstance: Boolean = false, block: Bundle.() -> Unit): T {
            // Only ever switches retainInstance on; passing false leaves any earlier setting
            // unchanged.
            if (retainInstance) {
                @Suppress("DEPRECATION")
                this.retainInstance = true
            }
            (arguments ?: Bundle().also { arguments = it }).block()
            return this
        }
    }
}
