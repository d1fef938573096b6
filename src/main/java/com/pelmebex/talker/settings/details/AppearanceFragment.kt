/*
 * Shows the chat appearance settings, which are the chat background and the system-emoji switch,
 * and works in two modes chosen by the preview argument. With no preview it shows the saved
 * background. The gallery button launches the image picker, after a storage permission check, and
 * the picker result opens a new instance in preview mode holding the picked URI. In preview mode a
 * Done toolbar item writes that value into the style and navigates back to a plain instance. Back
 * in preview mode returns to the background list or reopens the picker.
 */
package com.pelmebex.talker.settings.details

import android.Manifest
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentSettingsStyleBinding
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.settings.MasterDetailSettings
import ellevio.messenger.ChatBackgroundStorage
import ellevio.singletons.MediaPicker
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.OnBackPressedListener
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

/**
 * Fragment: Appearance.
 */
class AppearanceFragment : SettingsPage(), OnBackPressedListener {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the non-null fragmentView getter throws
     * if it is used outside that window.
     */
    private var _fragmentView : FragmentSettingsStyleBinding? = null
    private val fragmentView : FragmentSettingsStyleBinding
        get() = _fragmentView!!
    /**
     * The candidate background being previewed, or null for normal mode. It is read from the
     * arguments in onCreateView, so titleResId and configureToolbar see null until then.
     */
    private var preview : String? = null

    companion object {
        private const val ARG_PREVIEW = "arg1"
        private const val ARG_PICKING = "arg2"

        private const val PICK_IMAGE_PERMISSION_REQUEST : Int = 1

        /** Creates a new instance of the required type. */
        fun newInstance(preview: String? = null, picking : Boolean  = false) : AppearanceFragment {
            val fragment = AppearanceFragment()
            val args = Bundle()
            args.putString(ARG_PREVIEW, preview)
            args.putBoolean(ARG_PICKING, picking)
            fragment.arguments = args
            return fragment
        }
    }

    override val titleResId: Int get() {
        return if (preview == null) {
            R.string.settings_appearance
        } else {
            R.string.settings_appearance_preview
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        preview = arguments?.getString(ARG_PREVIEW)
        _fragmentView = FragmentSettingsStyleBinding.inflate(inflater, container ,false)
        rootView = fragmentView.root
        inflateSettings(fragmentView.frame)
        // This picking flag is how onBackPressed reopens the gallery for a non-embedded preview.
        if (arguments?.getBoolean(ARG_PICKING) == true) {
            pickImage()
        }
        return _fragmentView?.root
    }

    override fun onDestroyView() {
        _fragmentView = null
        super.onDestroyView()
    }

    /** Handles the "onBackPressed" event. */
    override fun onBackPressed(toolbarAction: Boolean): Boolean {
        // The local copy lets the mutable property be smart-cast to non-null below.
        val preview = preview
        if (preview == null)
            return false
        (activity as? MasterDetailSettings)?.let {
            // An embedded background returns to the list with it preselected, while anything else,
            // such as a gallery URI, reopens the picker. The event is consumed only when the host
            // is MasterDetailSettings.
            if (ChatBackgroundStorage.isEmbeddedBackground(preview)) {
                it.navigateTo(AppearanceBackgroundFragment.newInstance(preview))
            } else {
                it.navigateTo(newInstance(picking = true))
            }
            return true
        }
        return false
    }

    override fun inflateSettings(parent: ViewGroup) {
        parent.adjustSystemInsets(bottom = true)
        // Under any other host nothing below is bound and the toolbar is not configured.
        val activity = activity as? MasterDetailSettings ?: return

        // Load background
        val preview = preview ?: activity.settings.style.chatBackground
        ChatBackgroundStorage.run { fragmentView.chatBackground.setChatBackground(preview) }
        fragmentView.backgrounds.setOnClickOnceListener {
            activity.navigateTo(AppearanceBackgroundFragment.newInstance(preview))
        }
        fragmentView.gallery.setOnClickOnceListener {
            pickImage()
        }

        fragmentView.useSystemEmoji.state = settings.chats.systemEmojis
        fragmentView.useSystemEmoji.setOnClickOnceListener {
            // The switch is flipped by hand and saved right away through saveSettings(false).
            val state = !fragmentView.useSystemEmoji.state
            fragmentView.useSystemEmoji.state = state
            settings.chats.systemEmojis = state
            activity.saveSettings(false)
            // Assigning each sample its own text sets it again, so the samples show the new emoji
            // setting.
            fragmentView.sample1.text = fragmentView.sample1.text.toString()
            fragmentView.sample2.text = fragmentView.sample2.text.toString()
        }

        // This checks the property rather than the local, because the local always falls back to
        // the saved background.
        if (this.preview != null) {
            fragmentView.pickContainer.visibility = View.GONE
            fragmentView.previewContainer.let {
                val p = it.layoutParams
                // The preview fills the screen below the toolbar, for example 2400 px minus 168 px
                // gives 2232 px.
                p.height = resources.displayMetrics.heightPixels -
                        activity.navigation.detailsToolbar.height
                it.layoutParams = p
            }
        }

        activity.navigation.let { configureToolbar(it) }
    }

    override fun configureToolbar(host: NavigationHost) {
        super.configureToolbar(host)
        // The menu is cleared first, so calling this more than once does not stack duplicate Done
        // items.
        host.detailsToolbar.menu.let { m ->
            m.clear()
            preview?.let { newValue ->
                m.add(Menu.NONE, R.string.action_done, Menu.NONE, "").apply {
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    setIcon(R.drawable.toolbar_icon_checkmark)
                    setOnMenuItemClickListener { item ->
                        // Ignore repeated taps on the same item within the click timeout
                        val identityHashCode = System.identityHashCode(item)
                        if (setOnClickOnceListener_lastView == identityHashCode &&
                            SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) {
                            return@setOnMenuItemClickListener false
                        }
                        setOnClickOnceListener_lastView = identityHashCode
                        setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                        (activity as? MasterDetailSettings)?.let {
                            // Only chatBackground is replaced in a copy of the style. Navigating
                            // to newInstance() then leaves preview mode.
                            it.settings.style = it.settings.style.copy(chatBackground= newValue)
                            it.navigateTo(newInstance())
                        }
                        return@setOnMenuItemClickListener true
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult2(requestCode: Int, granted: Map<String, Boolean>) {
        // A missing key counts as denied, and only request code 1 retries the picker.
        val hasPermissions = (granted[Manifest.permission.WRITE_EXTERNAL_STORAGE] == true)
        if (requestCode == PICK_IMAGE_PERMISSION_REQUEST) {
            if (hasPermissions) {
                pickImage()
            }
        }
    }

    private fun pickImage() {
        // When this returns false the flow stops here and resumes from
        // onRequestPermissionsResult2.
        if (!requirePermission2(Manifest.permission.WRITE_EXTERNAL_STORAGE, PICK_IMAGE_PERMISSION_REQUEST)) {
            return
        }

        imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    /**
     * This is registered as a property initializer, so it exists before the fragment starts, as
     * Activity Result registration requires. A null result, meaning nothing was picked, is
     * ignored.
     */
    private val imagePicker = MediaPicker.pickSingleFromGallery(this) {
        if (it == null) { return@pickSingleFromGallery }
        fragmentView.gallery.post {
            (activity as? MasterDetailSettings)?.navigateTo(newInstance(it.toString(), false))
        }
    }
}
