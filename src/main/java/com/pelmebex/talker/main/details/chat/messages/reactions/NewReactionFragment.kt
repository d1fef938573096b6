/*
 * Bottom sheet for toggling a reaction on a single message. The message travels as JSON in the
 * fragment arguments and is parsed in onCreateView. The emojis the user has already reacted with
 * seed the recents of an embedded EmojiFragment. Picks come back through onEmojiconClicked, which
 * removes the reaction if it is already the user's and adds it otherwise, then closes the sheet.
 * onResume sizes the dialog window.
 */
package com.pelmebex.talker.main.details.chat.messages.reactions

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.NewReactionFragmentBinding
import com.rockerhieu.emojicon.Emoji
import com.rockerhieu.emojicon.picker.EmojiFragment
import com.rockerhieu.emojicon.picker.EmojiPage
import ellevio.config.BuildType
import ellevio.config.SharedPreferenceNames
import ellevio.messenger.Chatting
import ellevio.messenger.Message
import ellevio.singletons.Log
import ellevio.utils.dpToPx
import ellevio.utils.toArrayList
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class NewReactionFragment : BottomSheetDialogFragment(), EmojiPage.OnEmojiconClickedListener {

    companion object {
        private const val PARAM_MSG = "arg1"

        /**
         * Passing the message through arguments instead of a field lets it survive fragment
         * recreation.
         */
        fun new(m: Message): NewReactionFragment {
            return NewReactionFragment().apply {
                arguments = Bundle().apply {
                    putString(PARAM_MSG, m.toJson())
                }
            }
        }
    }

    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private var _fragmentView: NewReactionFragmentBinding? = null

    private var message: Message? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        _fragmentView = NewReactionFragmentBinding.inflate(inflater, container, false)

        // A parse failure is logged and leaves message null; the picker still opens, but
        // onEmojiconClicked then only dismisses.
        message = try {
            Message.fromJson(arguments?.getString(PARAM_MSG).orEmpty())
        } catch (e: Exception) {
            Log.w(Message::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
            null
        }

        // Only the user's own reactions become recents; the list is null when the message or its
        // reactionsCount is null.
        val recents = message?.reactionsCount?.mapNotNull { item ->
            if (item.isMy == true) item.reaction else null
        }?.toArrayList()
        val emojiFragment = EmojiFragment.newInstance(SharedPreferenceNames.ReactionsEmojiRecents, recents)
        // commitNow attaches the picker synchronously, before the view is returned.
        childFragmentManager
            .beginTransaction()
            .replace(R.id.fragmentContainer, emojiFragment, emojiFragment.javaClass.name)
            .commitNow()

        return _fragmentView?.root
    }

    override fun onDestroyView() {
        // Dropping the binding keeps the destroyed view hierarchy from being held by the fragment.
        this._fragmentView = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()

        // Width is the smaller of dpToPx(480) and the screen width, and height is the full screen
        // height; for example, if dpToPx(480) gives 1440 on a 1080-pixel-wide screen, 1080 is
        // used.
        context?.resources?.displayMetrics?.also { displayMetrics ->
            var width = dpToPx(480)
            if (displayMetrics.widthPixels < width) {
                width = displayMetrics.widthPixels
            }
            (dialog as? Dialog)?.window?.also { window ->
                window.setLayout(width, displayMetrics.heightPixels)
            }
        }
    }

    override fun getTheme(): Int {
        return R.style.AppNew_BottomSheetDialog_Reactions
    }

    override fun onEmojiconClicked(emoji: Emoji) {
        // Without a sid nothing is sent to Chatting; the sheet still closes.
        message?.also { m ->
            if (m.sid != null) {
                val chatting = Injekt.get<Chatting>()
                // The toggle is decided from the message snapshot taken at open time: the emoji is
                // removed only if it appears with isMy true, and is added if it is absent or
                // belongs only to others.
                val removeReaction = m.reactionsCount?.firstOrNull { mr ->
                    mr.reaction == emoji.emoji
                }?.isMy == true
                if (removeReaction) {
                    chatting.removeReaction(m.chatId, m.sid, emoji.emoji)
                } else {
                    chatting.addReaction(m.chatId, m.sid, emoji.emoji)
                }
            }
        }
        // Runs for every pick; allowing state loss lets the dismissal go through even after the
        // host's state was saved.
        dismissAllowingStateLoss()
    }
}
