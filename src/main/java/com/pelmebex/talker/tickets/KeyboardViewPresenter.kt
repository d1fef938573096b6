/*
 * Coordinates which input surface sits under a chat text field: the system IME, an emoji
 * placeholder panel, or neither. The layout margins are kept in step with that choice. Attaching
 * one of two fragment bindings installs a window-insets listener plus toggle, back and tap
 * handlers. After that, activate is the one place that changes activeKeyboard, swaps the toggle
 * icon, moves focus, shows or hides the placeholder and requests new insets. The insets listener
 * stores the IME height per orientation in config so the emoji placeholder reuses it, and lifts
 * the input container and optional voice panel by the larger of the two heights.
 */
package com.pelmebex.talker.tickets

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Rect
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentChatBinding
import com.pelmebex.talker.databinding.FragmentSupportTicketChatBinding
import com.pelmebex.talker.databinding.InputPanelBlockBinding
import com.pelmebex.talker.main.MasterDetailsActivity
import ellevio.config
import ellevio.singletons.Log
import ellevio.ui.elements.EditText
import ellevio.ui.elements.FreezableFrameLayout
import ellevio.utils.ActivityWithVpnNotice
import ellevio.utils.focusWithKeyboard
import ellevio.utils.getNameTag
import ellevio.utils.hideKeyboard
import ellevio.utils.isTablet
import kotlin.math.max

class KeyboardViewPresenter {

    /**
     * Bundles the views both chat layouts share; voiceRecordPanel is null for the support-ticket
     * layout, so every use of it is null-safe.
     */
    private class Views(
        val activity: Activity,
        val textInput: EditText,
        val emojiToggleButton: ImageView,
        val fragmentRoot: View,
        val keyboardPlaceHolder: FreezableFrameLayout,
        val container: LinearLayout,
        val voiceRecordPanel: View?
    )

    /**
     * Null before attachToView and after detachFromView. Every method and installed listener reads
     * it afresh and stops on null, so handlers left on old views do nothing once detached.
     */
    private var views: Views? = null

    /**
     * Written only inside activate; all other methods just read it to pick the next state.
     */
    var activeKeyboard = KeyboardView.NONE
        private set

    /**
     * Filled once, on the first activate, from the decor view's visible display frame, and only
     * logged.
     */
    private val windowRect = Rect()

    fun attachToView(activity: Activity, inputBinding: InputPanelBlockBinding, fragmentView: FragmentChatBinding) {
        attachToView(
            Views(
                activity,
                inputBinding.textInput,
                inputBinding.emojiToggleButton,
                fragmentView.root,
                fragmentView.keyboardPlaceHolder,
                fragmentView.container,
                fragmentView.voiceRecordPanel
            )
        )
    }

    /**
     * The support-ticket screen uses bottomPanel as the container lifted above the keyboard and
     * has no voice record panel.
     */
    fun attachToView(activity: Activity, fragmentView: FragmentSupportTicketChatBinding) {
        attachToView(
            Views(
                activity,
                fragmentView.textInput,
                fragmentView.emojiToggleButton,
                fragmentView.root,
                fragmentView.keyboardPlaceHolder,
                fragmentView.bottomPanel,
                null
            )
        )
    }

    /**
     * views must be assigned first, since adjustChatInsets and configureEmoji both read the field
     * and return early when it is null.
     */
    private fun attachToView(v: Views) {
        views = v
        adjustChatInsets()
        configureEmoji()
    }

    /**
     * Closes the IME before dropping the references. activeKeyboard is left unchanged, so a later
     * attach starts from the previous state.
     */
    fun detachFromView() {
        views?.textInput?.apply {
            hideKeyboard()
        }
        views = null
    }

    /**
     * From NONE this opens the system keyboard. Otherwise it reopens the current one with forced
     * set, which lets a repeated SYSTEM request get past the same-state check in activate and call
     * focusWithKeyboard again.
     */
    fun showKeyboard() {
        activate(if (activeKeyboard == KeyboardView.NONE) KeyboardView.SYSTEM else activeKeyboard, true)
    }

    /**
     * When detached or nothing is open, completion runs immediately. Otherwise closing is posted
     * to the text field and completion follows 200 ms later, giving the IME time to go.
     */
    fun hideKeyboardWithCompletion(completion: () -> Unit) {
        this.views?.apply {
            if (activeKeyboard != KeyboardView.NONE) {
                textInput.post {
                    activate(KeyboardView.NONE)
                    textInput.postDelayed({ completion() }, 200)
                }
            } else {
                completion()
            }
        } ?: completion()
    }

    /**
     * Returns true only when a keyboard was open and has now been closed.
     */
    fun hideKeyboard() = if (activeKeyboard != KeyboardView.NONE) {
        activate(KeyboardView.NONE)
        true
    } else {
        false
    }

    /**
     * In SYSTEM state the placeholder can still be visible under the IME. Hiding it and re-running
     * insets drops the margins back to the IME height alone.
     */
    fun hideEmoji() {
        val views = views ?: return
        when (activeKeyboard) {
            KeyboardView.EMOJI -> activate(KeyboardView.NONE)
            KeyboardView.SYSTEM -> {
                if (views.keyboardPlaceHolder.visibility == View.VISIBLE) {
                    views.keyboardPlaceHolder.visibility = View.GONE
                    views.fragmentRoot.requestApplyInsets()
                }
            }
            else -> {}
        }
    }

    /**
     * The details toolbar hides only while a keyboard is open, the orientation isn't portrait and
     * the device isn't a tablet. For example, a landscape phone with emoji open gives false.
     */
    fun onConfigurationChanged() {
        val views = views ?: return
        val activity = views.activity
        val showDetails = when (activeKeyboard) {
            KeyboardView.EMOJI, KeyboardView.SYSTEM -> activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT || activity.isTablet()
            KeyboardView.NONE -> true
        }
        (activity as? MasterDetailsActivity)?.apply {
            detailsToolbarVisible = showDetails
        }
    }

    /**
     * The shared height lives in config with one slot for landscape and one for every other
     * orientation.
     */
    private fun getEmojiHeight() = if (views?.activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        config.ui.keyboardLandscapeHeight
    } else {
        config.ui.keyboardPortraitHeight
    }

    /**
     * Writes only when the value changes, into the slot for the current orientation.
     */
    private fun setEmojiHeight(value: Int) {
        if (value == getEmojiHeight())
            return
        if (views?.activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            config.ui.keyboardLandscapeHeight = value
        } else {
            config.ui.keyboardPortraitHeight = value
        }
    }

    /**
     * baseBottomMargin is read once at attach time, so each insets pass sets the root margin from
     * the original value instead of adding onto the last result.
     */
    private fun adjustChatInsets() {
        val views = views ?: return
        val fragmentRoot = views.fragmentRoot
        val baseBottomMargin = (fragmentRoot.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0

        val emojiMinimumHeight = fragmentRoot.resources.getDimensionPixelSize(R.dimen.emoji_minimum_height)
        val keyboardDefaultHeight = fragmentRoot.resources.getDimensionPixelSize(R.dimen.keyboard_default_height)
        // Remembers the IME height and lifts the input panel above the IME or the emoji placeholder
        ViewCompat.setOnApplyWindowInsetsListener(fragmentRoot) { _, insets ->
            val views = views ?: return@setOnApplyWindowInsetsListener insets
            val keyboardPlaceHolder = views.keyboardPlaceHolder
            val hasKeyboard = insets.isVisible(WindowInsetsCompat.Type.ime())
            val systemBarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars() + WindowInsetsCompat.Type.displayCutout()).bottom
            // The IME bottom inset includes the system bars, so they are subtracted. For example,
            // 900 minus 120 leaves an IME height of 780.
            val imeHeight = if (hasKeyboard) {
                insets.getInsets(WindowInsetsCompat.Type.ime()).bottom - systemBarHeight
            } else 0

            // Only while the IME shows. A height below emoji_minimum_height is stored as
            // keyboard_default_height instead.
            if (hasKeyboard) {
                if (imeHeight < emojiMinimumHeight)
                    setEmojiHeight(keyboardDefaultHeight)
                else
                    setEmojiHeight(imeHeight)
            }

            // On reading back, any stored value under the minimum is replaced by the default
            // height.
            val keyboardHeight = getEmojiHeight().let { if (it >= emojiMinimumHeight) it else keyboardDefaultHeight }

            val layoutParams = keyboardPlaceHolder.layoutParams
            // Layout params are reassigned only on a real change, which avoids a relayout on every
            // insets pass.
            if (keyboardHeight != layoutParams.height) {
                layoutParams.height = keyboardHeight
                keyboardPlaceHolder.layoutParams = layoutParams
            }

            // The placeholder reserves space only while it is visible.
            val emojiHeight = if (keyboardPlaceHolder.visibility == View.VISIBLE) keyboardHeight else 0

            (views.fragmentRoot.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                bottomMargin = baseBottomMargin + systemBarHeight
                views.fragmentRoot.layoutParams = this
            }

            (views.container.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                // The larger height wins. With the IME at 780 and the placeholder hidden, the
                // margin is 780. After the IME closes with a 780 placeholder visible, it stays
                // 780.
                bottomMargin = max(imeHeight, emojiHeight)
                views.container.layoutParams = this
            }

            // The voice panel, when present, gets the same margin so it sits level with the
            // container.
            views.voiceRecordPanel?.apply {
                (this.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    bottomMargin = max(imeHeight, emojiHeight)
                    views.voiceRecordPanel?.layoutParams = this
                }
            }

            // impose IME or keyboard for any open keyboards that have no visibility triggers
            applyImeVisibility(hasKeyboard)

            insets
        }
        fragmentRoot.requestApplyInsets()
    }

    /**
     * If the IME vanished while the state is still SYSTEM, a posted activate moves to EMOJI when
     * the placeholder is visible, else to NONE. Posting runs it after the current insets pass.
     */
    private fun applyImeVisibility(imeVisible: Boolean) {
        val views = views ?: return
        if (ALLOW_EMOJI_WITH_KEYBOARD && !imeVisible && activeKeyboard == KeyboardView.SYSTEM) {
            views.keyboardPlaceHolder.post {
                activate(if (views.keyboardPlaceHolder.visibility == View.VISIBLE) KeyboardView.EMOJI else KeyboardView.NONE)
            }
        }
        (views.activity as? MasterDetailsActivity)?.apply {
            // Same toolbar rule as onConfigurationChanged, evaluated on every insets pass.
            detailsToolbarVisible = activeKeyboard == KeyboardView.NONE || views.activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT || views.activity.isTablet()
        }
    }

    private fun configureEmoji() {
        val views = views ?: return
        val activity = views.activity
        // Emoji switches back to the system keyboard; SYSTEM or NONE opens emoji.
        views.emojiToggleButton.setOnClickListener {
            when (activeKeyboard) {
                KeyboardView.EMOJI -> activate(KeyboardView.SYSTEM)
                KeyboardView.SYSTEM -> activate(KeyboardView.EMOJI)
                KeyboardView.NONE -> activate(KeyboardView.EMOJI)
            }
        }

        // Back is consumed only when a keyboard is open, and it closes that keyboard.
        views.textInput.setOnBackClickListener {
            if (activeKeyboard == KeyboardView.NONE)
                return@setOnBackClickListener false

            activate(KeyboardView.NONE)
            return@setOnBackClickListener true
        }

        // A confirmed single tap on a focusable field opens the system keyboard, including
        // switching away from emoji.
        val detector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                return if (views.textInput.isFocusable) {
                    activate(KeyboardView.SYSTEM)
                    true
                } else {
                    super.onSingleTapConfirmed(e)
                }
            }
        })
        views.textInput.setOnTouchListener { _, event -> detector.onTouchEvent(event) }
    }

    /**
     * The only writer of activeKeyboard. Callers pass the target surface, and forced matters only
     * for SYSTEM.
     */
    fun activate(keyboard: KeyboardView, forced: Boolean = false) {
        val views = views ?: return
        val activity = views.activity
        val isDetailsVisible = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT || activity.isTablet()
        if (windowRect.isEmpty) {
            activity.window.decorView.getWindowVisibleDisplayFrame(windowRect)
            Log.i(TAG, "full window frame init with: $windowRect")
        }
        // Label used only in the log lines below.
        val prevActiveKeyboard = when (activeKeyboard) {
            KeyboardView.EMOJI -> "emoji"
            KeyboardView.SYSTEM -> "keyboard"
            KeyboardView.NONE -> "none"
        }

        (activity as? ActivityWithVpnNotice)?.enableVpnNotice(keyboard == KeyboardView.NONE)

        when (keyboard) {
            // Focus is kept while the IME is hidden, so the cursor remains. The placeholder
            // becomes visible and fresh insets lift the panel above it.
            KeyboardView.EMOJI -> {
                Log.i(TAG, "toggleKeyboard from $prevActiveKeyboard to emoji")
                activeKeyboard = keyboard
                views.emojiToggleButton.setImageResource(R.drawable.chat_keyboard_icon)
                (activity as? MasterDetailsActivity)?.detailsToolbarVisible = isDetailsVisible
                views.keyboardPlaceHolder.visibility = View.VISIBLE
                views.textInput.requestFocus()
                views.textInput.hideKeyboard()
                views.fragmentRoot.requestApplyInsets()
            }
            KeyboardView.SYSTEM -> {
                // Repeating SYSTEM is skipped unless forced.
                if (keyboard == activeKeyboard && !forced) {
                    Log.i(TAG, "ignore toggleKeyboard from $prevActiveKeyboard to $keyboard")
                    return
                }
                Log.i(TAG, "toggleKeyboard from $prevActiveKeyboard to keyboard")
                activeKeyboard = keyboard
                views.emojiToggleButton.setImageResource(R.drawable.chat_add_emoji_icon)
                (activity as? MasterDetailsActivity)?.detailsToolbarVisible = isDetailsVisible
                // The placeholder's visibility is not changed here; the delayed hide below depends
                // on ALLOW_EMOJI_WITH_KEYBOARD.
                views.textInput.focusWithKeyboard()
                if (!ALLOW_EMOJI_WITH_KEYBOARD) {
                    views.fragmentRoot.postDelayed({
                        views.keyboardPlaceHolder.visibility = View.GONE
                        views.fragmentRoot.requestApplyInsets()
                    }, 200)
                }
            }
            KeyboardView.NONE -> {
                Log.i(TAG, "toggleKeyboard from $prevActiveKeyboard to none")
                // Read before hiding the placeholder. Insets are requested only when it had been
                // showing, since hiding the IME raises its own insets change.
                val adjustInsetsForKeyboard = views.keyboardPlaceHolder.visibility == View.VISIBLE
                activeKeyboard = keyboard
                views.emojiToggleButton.setImageResource(R.drawable.chat_add_emoji_icon)
                (activity as? MasterDetailsActivity)?.detailsToolbarVisible = true
                views.keyboardPlaceHolder.visibility = View.GONE
                views.textInput.clearFocus()
                views.textInput.hideKeyboard()
                if (adjustInsetsForKeyboard)
                    views.fragmentRoot.requestApplyInsets()
            }
        }
    }

    companion object {
        /**
         * Tag for every log line written by activate.
         */
        private val TAG = this::class.getNameTag()
        /**
         * When true, switching to SYSTEM leaves the placeholder in place, and a vanished IME falls
         * back to EMOJI rather than NONE.
         */
        private const val ALLOW_EMOJI_WITH_KEYBOARD = true
    }
}
