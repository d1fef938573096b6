/*
 * Bottom sheet listing who reacted to a message, with one pager page per emoji and a tab strip of
 * emoji headers. onViewCreated builds provisional pages from the message's own reactionsCount: the
 * user's account plus empty placeholders for everyone else. It also calls Chatting.getReactions,
 * whose callback rebuilds pages from the full result sorted by count and installs a new adapter,
 * keeping the emoji the user was viewing. pages and selectedPage are shared by both passes, the
 * page-change listener and PagerAdapter, and onDestroyView clears them.
 */
package com.pelmebex.talker.main.details.chat.messages.reactions

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ReactedContactsFragmentBinding
import com.rockerhieu.emojicon.elements.EmojiconTextView
import ellevio.api.myAccount
import ellevio.config.BuildType
import ellevio.messenger.Chatting
import ellevio.messenger.Message
import ellevio.messenger.Reaction
import ellevio.singletons.Log
import ellevio.utils.dpToPx
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ReactedContactsFragment : BottomSheetDialogFragment() {

    companion object {
        private const val PARAM_MSG = "arg1"
        private const val PARAM_SELECTED = "arg2"

        /**
         * selected is the emoji whose page should open first; it may be null.
         */
        fun new(m: Message, selected: String?): ReactedContactsFragment {
            return ReactedContactsFragment().apply {
                arguments = Bundle().apply {
                    putString(PARAM_MSG, m.toJson())
                    putString(PARAM_SELECTED, selected)
                }
            }
        }
    }

    private var _fragmentView: ReactedContactsFragmentBinding? = null

    /**
     * Index into pages of the tab marked selected; -1 means none yet.
     */
    private var selectedPage = -1

    private class Page(
        val emoji: String,
        val page: ReactedContactsPage
    )

    /**
     * Order here is both the pager order and the tab order; PagerAdapter reads it live.
     */
    private var pages = mutableListOf<Page>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        _fragmentView = ReactedContactsFragmentBinding.inflate(inflater, container, false)
        return _fragmentView?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val selectedEmoji = arguments?.getString(PARAM_SELECTED).orEmpty()

        val message = try {
            Message.fromJson(arguments?.getString(PARAM_MSG).orEmpty())
        } catch (e: Exception) {
            Log.w(Message::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
            null
        }

        // With no parsed message or no sid there is nothing to look up, so the sheet closes at
        // once.
        if (message?.sid == null) {
            dismissAllowingStateLoss()
            return
        }

        val chatting = Injekt.get<Chatting>()
        chatting.getReactions(message.sid) { res ->
            if (res == null) {
                return@getReactions
            }
            if (res.isEmpty()) {
                dismissAllowingStateLoss()
                return@getReactions
            }

            // Most accounts first, ties ordered by reaction string, e.g. a:3, c:3, b:5 becomes b,
            // a, c.
            res.sortWith(
                compareBy<Reaction> {
                    it.accounts.size
                }.reversed().thenBy {
                    it.reaction
                }
            )

            // The current page's emoji is captured before clearing, falling back to the argument,
            // so the user stays on the same emoji after reordering.
            val currentEmoji = pages.getOrNull(selectedPage)?.emoji ?: selectedEmoji
            pages.clear()
            res.forEach { reaction ->
                pages.add(Page(
                    reaction.reaction,
                    ReactedContactsPage.newInstance(reaction.accounts)
                ))
            }

            _fragmentView?.also { b ->
                b.pager.adapter = PagerAdapter(childFragmentManager)
                b.tabs.setViewPager(b.pager)
                val newPage = pages.indexOfFirst { page ->
                    page.emoji == currentEmoji
                }
                // If that emoji is no longer in the result, currentItem is not set here.
                if (newPage > -1) {
                    b.pager.currentItem = newPage
                }
            }
        }

        // Provisional entries: the user's account first when isMy is true, then one empty string
        // per other reactor, e.g. count 3 with isMy gives [myAccount, "", ""].
        message.reactionsCount?.forEach { reaction ->
            val accounts = arrayListOf<String>()

            if (reaction.isMy == true) {
                accounts.add(myAccount)
            }

            val count = if (reaction.isMy == true) {
                reaction.count - 1
            } else reaction.count

            // Keeps Array from receiving a negative size, e.g. isMy true with count 0 gives -1.
            if (count > 0) {
                accounts.addAll(Array(count) { "" })
            }

            pages.add(Page(
                reaction.reaction,
                ReactedContactsPage.newInstance(accounts.toTypedArray())
            ))
        }

        // The listener is added before the adapter so later selections update the tab states.
        _fragmentView?.also { b ->
            b.pager.addOnPageChangeListener(pageChangeListener)
            b.pager.adapter = PagerAdapter(childFragmentManager)
            b.tabs.isSmoothScrollingEnabled = false
            // Each header shows its page's emoji, and a click moves the pager to the position
            // captured when the tab was built.
            b.tabs.setCustomTabView { parent, position, adapter ->
                val tabView = layoutInflater.inflate(R.layout.reacted_contacts_header_item, parent, false) as ViewGroup

                tabView.setOnClickListener {
                    this._fragmentView
                        ?.pager
                        ?.also { pager ->
                            pager.currentItem = position
                        }
                }

                tabView.findViewById<EmojiconTextView>(R.id.emoji).apply {
                    text = pages[position].emoji
                }

                tabView
            }
            b.tabs.setViewPager(b.pager)

            // Initial page comes from the selection argument; when no emoji matches, selectedPage
            // stays -1 and the pager is left on its default page.
            selectedPage = pages.indexOfFirst { page ->
                page.emoji == selectedEmoji
            }
            if (selectedPage > -1) {
                b.pager.currentItem = selectedPage
            }
        }
    }

    override fun onDestroyView() {
        // Pages are cleared because onViewCreated appends to the list; without this, a recreated
        // view would show duplicate pages.
        _fragmentView?.pager?.adapter = null
        this._fragmentView = null
        this.pages.clear()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()

        // Same sizing as the picker sheet: the width is capped at dpToPx(480) or the screen width,
        // whichever is smaller.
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
        return R.style.AppNew_BottomSheetDialog_Long
    }

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        override fun onPageScrollStateChanged(state: Int) {}

        // Tab highlight is kept by hand: the previous tab is cleared only when its index is valid
        // (not the initial -1), and the call is skipped when detached or when the same page is
        // reselected.
        override fun onPageSelected(position: Int) {
            this@ReactedContactsFragment._fragmentView
                ?.takeIf { b ->
                    context != null && selectedPage != position
                }
                ?.also { b ->
                    if (selectedPage in 0 until pages.size) {
                        b.tabs.getTabAt(selectedPage).isSelected = false
                    }
                    b.tabs.getTabAt(position)?.isSelected = true
                    selectedPage = position
                }
        }
    }

    /**
     * Pages come from the shared list, so pages must be filled before a new adapter instance is
     * set.
     */
    private inner class PagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(
        fm, BEHAVIOR_SET_USER_VISIBLE_HINT
    ) {
        override fun getItem(position: Int): Fragment {
            // Positions past the list get an empty page instead of throwing.
            return if (position < pages.size) pages[position].page else ReactedContactsPage.newInstance(emptyArray())
        }

        override fun getCount(): Int {
            return pages.size
        }
    }
}
