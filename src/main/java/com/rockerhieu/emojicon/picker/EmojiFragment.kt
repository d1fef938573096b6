/*
 * Hosts an emoji picker: a pager with a recents page followed by eight group pages, a strip of
 * icon tabs, and a backspace button that repeats while held. The arguments choose one of two
 * process-wide recent stores, which also remembers the last page shown. Group pages record picks
 * through a proxy that forwards to that store and refreshes the live recents page. onCreate must
 * pick the store before onCreateView runs. Inside onCreateView, setViewPager fills the nine tab
 * slots before click listeners are attached, and onPageSelected then styles tabs by index and
 * saves the page.
 */
package com.rockerhieu.emojicon.picker

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.rockerhieu.emojicon.Emoji
import com.rockerhieu.emojicon.EmojiBuilder
import ellevio.config.SharedPreferenceNames
import ellevio.singletons.Log
import ellevio.utils.getNameTag
import kotlin.math.max
import kotlin.math.min

class EmojiFragment : Fragment(), ViewPager.OnPageChangeListener {
    /**
     * Resolved in onAttach; when null the backspace button is hidden.
     */
    private var onBackspaceClickedListener: OnEmojiconBackspaceClickedListener? = null
    private var recentManager: RecentManager? = null
    /**
     * Index of the tab currently tinted; -1 means none. It is reset when the view is destroyed so
     * the next view's first selection styles its fresh tab views.
     */
    private var tabLastSelectedIndex = -1
    /**
     * One slot per pager page, filled by the custom tab factory. The size must equal the page
     * count, because onCreateView dereferences every slot with !!.
     */
    private var tabs = arrayOfNulls<View>(9)
    // The recorded reactions highlighted when the picker is shown
    private val myReactions = mutableSetOf<String>()
    /**
     * Fallback used when the arguments carry no preference name.
     */
    private var preferenceName: SharedPreferenceNames = SharedPreferenceNames.KeyboardEmojiRecents

    // Delegates to the current recent manager and refreshes the recent page on new entries
    private val recentProxy = object: RecentManager {
        // Set in onCreateView and cleared in onDestroyView, so addRecent refreshes the recents
        // page only while a view exists.
        var recentPage: EmojiRecentPage? = null

        override fun setPage(page: Int) {
            recentManager?.setPage(page)
        }

        override fun getPage(): Int {
            // Without a store, page 0 and an empty list are reported.
            return recentManager?.page?: 0
        }

        override fun getEmojis(): MutableList<Emoji> {
            return recentManager?.emojis?: mutableListOf()
        }

        // Group pages receive this proxy, so a pick on any group page is stored and shown on the
        // recents page at once.
        override fun addRecent(emoji: Emoji) {
            recentManager?.addRecent(emoji)
            recentPage?.updateRecent(emojis)
        }
    }

    /**
     * Reports an emoji as highlighted when it appears in myReactions, which onCreate fills from
     * the arguments.
     */
    private val highlightProvider: HighlightProvider = object: HighlightProvider {
        override fun isHighlight(emoji: String): Boolean {
            return myReactions.contains(emoji)
        }
    }

    companion object {
        /**
         * Shared by every picker instance with the same preference name, so their recents and
         * saved page persist across fragments.
         */
        val keyboardRecentManager = RecentsManagerImpl(App.instance, SharedPreferenceNames.KeyboardEmojiRecents, 40)
        val reactionsRecentManager = RecentsManagerImpl(App.instance, SharedPreferenceNames.ReactionsEmojiRecents, 10)

        private const val PARAM_PREF = "arg1"
        private const val PARAM_MY = "arg2"

        /**
         * The enum is stored by its name and parsed back with valueOf in onCreate. The reactions
         * list may be null.
         */
        fun newInstance(preferenceName: SharedPreferenceNames, myReactions: ArrayList<String>?): EmojiFragment {
            val fragment = EmojiFragment()
            val args = Bundle()
            args.putString(PARAM_PREF, preferenceName.name)
            args.putStringArrayList(PARAM_MY, myReactions)
            fragment.arguments = args
            return fragment
        }

        /**
         * Inserts at the cursor or over the selection; min/max handle a backwards selection, e.g.
         * start 5, end 2 replaces characters 2 to 5. A negative start (no cursor) appends instead.
         */
        fun input(editText: EditText?, emoji: Emoji?) {
            if (editText != null && emoji != null) {
                val start = editText.selectionStart
                val end = editText.selectionEnd
                if (start < 0) {
                    editText.append(emoji.emoji)
                } else {
                    editText.text.replace(
                        min(start, end), max(start, end),
                        emoji.emoji, 0, emoji.emoji.length
                    )
                }
            }
        }

        /**
         * Dispatches a single ACTION_DOWN of the delete key flagged as from a soft keyboard; no
         * ACTION_UP is sent.
         */
        fun backspace(editText: EditText) {
            val event =
                KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE)
            editText.dispatchKeyEvent(event)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Cleared before refilling so entries from an earlier onCreate on this instance do not
        // linger.
        myReactions.clear()
        arguments?.getStringArrayList(PARAM_MY)?.let {
            myReactions.addAll(it)
        }

        // A missing argument keeps the field default; a name not in the enum makes valueOf throw
        // IllegalArgumentException.
        val preferenceName = arguments?.getString(PARAM_PREF)?.let {
            SharedPreferenceNames.valueOf(
                it
            )
        }?: this.preferenceName
        this.preferenceName = preferenceName
        // Any other preference name leaves no store, so nothing is recorded and no page is
        // restored.
        recentManager = if (preferenceName == SharedPreferenceNames.ReactionsEmojiRecents) {
            reactionsRecentManager
        } else if (preferenceName == SharedPreferenceNames.KeyboardEmojiRecents) {
            keyboardRecentManager
        } else {
            null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.emojicons, container, false)

        val pager = view.findViewById<ViewPager>(R.id.emojis_pager)
        pager.addOnPageChangeListener(this)

        // Kept in the proxy so addRecent can refresh this exact page instance.
        recentProxy.recentPage = EmojiRecentPage.newInstance(
            preferenceName,
            null,
            highlightProvider,
        )

        // Page order must match the tab positions in the factory below and the nine-slot tabs
        // array.
        val adapter: FragmentStatePagerAdapter = EmojisPagerAdapter(
            parentFragmentManager,
            listOf<EmojiPage>(
                recentProxy.recentPage!!,
                EmojiStaticPage.newInstance(
                    EmojiBuilder.EmojiGroups.People,
                    recentProxy,
                    highlightProvider
                ),
                EmojiStaticPage.newInstance(
                    EmojiBuilder.EmojiGroups.Pets,
                    recentProxy,
                    highlightProvider,
                ),
                EmojiStaticPage.newInstance(
                    EmojiBuilder.EmojiGroups.Food,
                    recentProxy,
                    highlightProvider,
                ),
                EmojiStaticPage.newInstance(
                    EmojiBuilder.EmojiGroups.Sports,
                    recentProxy,
                    highlightProvider,
                ),
                EmojiStaticPage.newInstance(
                    EmojiBuilder.EmojiGroups.Transport,
                    recentProxy,
                    highlightProvider,
                ),
                EmojiStaticPage.newInstance(
                    EmojiBuilder.EmojiGroups.Other,
                    recentProxy,
                    highlightProvider,
                ),
                EmojiStaticPage.newInstance(
                    EmojiBuilder.EmojiGroups.Symbols,
                    recentProxy,
                    highlightProvider,
                ),
                EmojiStaticPage.newInstance(
                    EmojiBuilder.EmojiGroups.Flags,
                    recentProxy,
                    highlightProvider,
                ),
            )
        )
        pager.adapter = adapter //set adapter to pager
        // A fresh array per view, so listeners are not attached to tab views from a previous view.
        tabs = arrayOfNulls<View>(9)

        //setup Tabs
        val tabs: SmartTabLayout = view.findViewById<View>(R.id.emoji_tabs) as SmartTabLayout
        // Called by setViewPager for each adapter position. It stores each inflated icon in the
        // slot matching its page so onPageSelected can select and tint it.
        tabs.setCustomTabView { container, position, adapter ->
            val v = inflater.inflate(R.layout.emojicon_group, container, false) as ImageView
            when (position) {
                0 -> {
                    this.tabs[0] = v
                    v.setImageResource(R.drawable.chat_emojipanel_recent)
                }
                1 -> {
                    this.tabs[1] = v
                    v.setImageResource(R.drawable.chat_emojipanel_smile)
                }
                2 -> {
                    this.tabs[2] = v
                    v.setImageResource(R.drawable.chat_emojipanel_pets)
                }
                3 -> {
                    this.tabs[3] = v
                    v.setImageResource(R.drawable.chat_emojipanel_food)
                }
                4 -> {
                    this.tabs[4] = v
                    v.setImageResource(R.drawable.chat_emojipanel_sport)
                }
                5 -> {
                    this.tabs[5] = v
                    v.setImageResource(R.drawable.chat_emojipanel_transport)
                }
                6 -> {
                    this.tabs[6] = v
                    v.setImageResource(R.drawable.chat_emojipanel_other)
                }
                7 -> {
                    this.tabs[7] = v
                    v.setImageResource(R.drawable.chat_emojipanel_symbols)
                }
                8 -> {
                    this.tabs[8] = v
                    v.setImageResource(R.drawable.chat_emojipanel_flag)
                }
            }
            v
        }
        // Triggers the factory calls; it must precede the loop below, which needs all nine slots
        // non-null.
        tabs.setViewPager(pager)

        for (i in this.tabs.indices) {
            // Tapping a tab jumps to its page; the !! fails if the factory left a slot empty.
            this.tabs[i]!!.setOnClickListener { pager.currentItem = i }
        }

        //setup backspace button
        // Send backspace
        val action = View.OnClickListener {
            onBackspaceClickedListener?.onEmojiconBackspaceClicked(it)
        }
        // Clicks once on press, again after 1000 ms, then every 50 ms while held.
        val repeat = RepeatListener(1000, 50, action)
        val backspace = view.findViewById<View>(R.id.emojis_backspace)
        backspace.setOnTouchListener(repeat)
        backspace.visibility = if (onBackspaceClickedListener != null) View.VISIBLE else View.GONE

        // Restore the last page; the recent label shows only while the recent page is empty
        recentManager?.run {
            // Starts from the stored page; with no recents, page 0 is redirected to the first
            // group page, e.g. stored 0 and empty becomes 1.
            var selectedPage = page
            if (selectedPage == 0 && emojis.isEmpty()) {
                selectedPage = 1
            }
            // ViewPager reports no selection when the requested item is already current, so page 0
            // is highlighted by calling the handler directly.
            if (selectedPage == 0) {
                onPageSelected(selectedPage)
            } else {
                pager.setCurrentItem(selectedPage, false)
            }
            // A lookup failure is logged instead of crashing view creation.
            try {
                view.findViewById<View>(R.id.recentLabel).also {
                    it.visibility = if (selectedPage == 0 && emojis.isEmpty()) View.VISIBLE else View.GONE
                }
            } catch (t: Throwable) {
                Log.e(this@EmojiFragment::class.getNameTag(), t)
            }
        }
        return view
    }

    override fun onDestroyView() {
        // Stops the proxy refreshing a page whose view is gone. It also clears tab state so the
        // next view starts unstyled.
        recentProxy.recentPage = null
        tabs = arrayOfNulls<View>(9)
        tabLastSelectedIndex = -1
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The activity is preferred over the parent fragment when both implement the listener.
        onBackspaceClickedListener = if (activity is OnEmojiconBackspaceClickedListener) {
            activity as OnEmojiconBackspaceClickedListener
        } else if (parentFragment is OnEmojiconBackspaceClickedListener) {
            parentFragment as OnEmojiconBackspaceClickedListener
        } else {
            null
        }
    }

    override fun onDetach() {
        onBackspaceClickedListener = null
        super.onDetach()
    }

    override fun onPageSelected(position: Int) {
        // The accent colour needs a context, so calls while detached do nothing.
        val context = context ?: return
        // Re-selecting the current tab is skipped, avoiding redundant styling and saves.
        if (tabLastSelectedIndex == position) {
            return
        }
        // Ignores positions outside the nine tab slots.
        if (position !in tabs.indices) {
            return
        }
        // Deselects and untints the previous tab, then selects and tints the new one; e.g. moving
        // from 2 to 5 clears tab 2, tints tab 5 and stores 5.
        if (tabLastSelectedIndex >= 0 && tabLastSelectedIndex < tabs.size) {
            tabs[tabLastSelectedIndex]?.isSelected = false
        }
        tabs[position]?.isSelected = true
        if (tabLastSelectedIndex >= 0 && tabLastSelectedIndex < tabs.size) {
            (tabs[tabLastSelectedIndex] as? ImageView?)?.run { colorFilter = null }
        }
        (tabs[position] as? ImageView?)?.run { setColorFilter(ContextCompat.getColor(context, R.color.rsc_bottom_panel_accent)) }
        tabLastSelectedIndex = position

        recentManager?.run {
            // Saved in the shared store so the next picker using it opens on this page.
            page = position
            try {
                view?.findViewById<View>(R.id.recentLabel)?.also {
                    // The label shows only on the recents page while it has no entries.
                    it.visibility = if (position == 0 && emojis.isEmpty()) View.VISIBLE else View.GONE
                }
            } catch (t: Throwable) {
                Log.e(this@EmojiFragment::class.getNameTag(), t)
            }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Wraps the prebuilt page list; getItem returns the same instance for a position each time the
     * adapter asks.
     */
    private class EmojisPagerAdapter(fm: FragmentManager, private val fragments: List<EmojiPage>): FragmentStatePagerAdapter(fm, BEHAVIOR_SET_USER_VISIBLE_HINT) {
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }

    interface OnEmojiconBackspaceClickedListener {
        fun onEmojiconBackspaceClicked(v: View)
    }

    /**
     * Fires the click on press, then after initialInterval ms, then every normalInterval ms until
     * release or cancel. A null listener or a negative interval is rejected at construction.
     */
    class RepeatListener(private val initialInterval: Int, private val normalInterval: Int, clickListener: View.OnClickListener?) :
        View.OnTouchListener {
        private val handler = Handler(Looper.getMainLooper())
        private var downView: View? = null
        /**
         * Reschedules itself before clicking so repeats continue. Using downView as the token lets
         * release remove exactly these queued runs. After release downView is null and the
         * runnable stops.
         */
        private val handlerRunnable: Runnable = object: Runnable {
            override fun run() {
                downView?: return
                // Drops any pending copy so only one repeat stays queued.
                handler.removeCallbacksAndMessages(downView)
                handler.postAtTime(this, downView, SystemClock.uptimeMillis() + normalInterval)
                clickListener!!.onClick(downView)
            }
        }
        private val clickListener: View.OnClickListener

        init {
            if (clickListener == null) throw IllegalArgumentException("null runnable")
            if (initialInterval < 0 || normalInterval < 0) throw IllegalArgumentException("negative interval")
            this.clickListener = clickListener
        }

        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    downView = view
                    // Clears a repeat left from an earlier press before scheduling the first
                    // delayed repeat.
                    handler.removeCallbacks(handlerRunnable)
                    handler.postAtTime(
                        handlerRunnable, downView,
                        SystemClock.uptimeMillis() + initialInterval
                    )
                    clickListener.onClick(view)
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> {
                    // Removing by token cancels the pending repeat started on press.
                    handler.removeCallbacksAndMessages(downView)
                    downView = null
                    return true
                }
            }
            // Other actions such as moves are not consumed.
            return false
        }
    }
}
