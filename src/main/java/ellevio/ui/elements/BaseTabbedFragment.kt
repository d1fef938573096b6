/*
 * Keeps a TabLayout and a ViewPager in step, with subclasses supplying the Tab list of title and
 * page layout resource ids. onViewCreated builds one ViewsPagerAdapter page per tab layout, adds
 * the tabs through configureTabs, colors them from the primary or light palette, then selects the
 * stored index. A tab tap goes through changeTab, which records selectedTabIndex and posts a pager
 * move. A swipe goes through onViewPageChanged, which selects the matching tab and calls
 * onTabChanged. Arguments must be set before onCreate reads them, and onDetach writes the selected
 * position back so a recreated view reopens the same tab.
 */
package ellevio.ui.elements

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.pelmebex.talker.R
import com.pelmebex.talker.main.NavigationFragment
import ellevio.singletons.Log
import ellevio.ui.Searchable
import ellevio.ui.adapters.ViewsPagerAdapter
import ellevio.utils.colorById
import ellevio.utils.getCurrentStackTrace

/**
 * Базовый фрагмент с вкладками
 */
abstract class BaseTabbedFragment : NavigationFragment() {

    companion object {
        private const val ARG_USE_PRIMARY_COLOR_TABS = "arg1"
        private const val ARG_TABBAR_HAS_SHADOW = "arg2"
        /**
         * Public so callers can preset the starting tab in the arguments; onCreate reads it and
         * onDetach overwrites it.
         */
        const val ARG_SELECTED_TAB = "opt1"
    }

    abstract val tabItems: List<Tab>

    private var usePrimaryColorTabs: Boolean = false
    private var hasTabbarShadow: Boolean         = false
    /**
     * Starts from the arguments and is afterwards updated only by changeTab; selectedTabItem
     * indexes tabItems with it, so a stored index outside the list throws there.
     */
    var selectedTabIndex: Int = 0
        private set

    val selectedTabItem: Tab get() = tabItems[selectedTabIndex]

    /**
     * Looked up on every access and throws if rootView is null or the id is absent, so use it only
     * while the view exists.
     */
    protected val tabLayout: TabLayout get() = rootView!!.findViewById(R.id.tabs)!!

    protected val viewPager: ViewPager get() = rootView!!.findViewById(R.id.viewPager)!!

    private var showingAnimation = ResizingVisibilityAnimation()

    /**
     * Writes both flags into the arguments bundle; call before onCreate, which reads them.
     */
    fun withArguments(
            usePrimaryColorTabs: Boolean,
            hasTabbarShadow: Boolean): BaseTabbedFragment =
            withArguments {
              putBoolean(ARG_USE_PRIMARY_COLOR_TABS, usePrimaryColorTabs)
              putBoolean(ARG_TABBAR_HAS_SHADOW, hasTabbarShadow)
            }

    open fun onTabChanged() {}

    /**
     * Returns the adapter page of the first tab whose layoutId matches, or null if no
     * ViewsPagerAdapter is set or nothing matches; with layouts [A, B], asking for B gives
     * getPageAt(1).
     */
    fun getTabView(layoutId: Int): View? {
        val adapter = viewPager.adapter as? ViewsPagerAdapter ?: return null
        return tabItems.indices.firstOrNull { index ->
            tabItems[index].layoutId == layoutId
        }?.let { index ->
            adapter.getPageAt(index)
        }
    }

    /**
     * Same lookup as getTabView, but matched on the title resource id.
     */
    fun getTabViewByNameId(nameId: Int): View? {
        val adapter = viewPager.adapter as? ViewsPagerAdapter ?: return null
        return tabItems.indices.firstOrNull { index ->
            tabItems[index].nameId == nameId
        }?.let { index ->
            adapter.getPageAt(index)
        }
    }

    fun getTabIndexByNameId(nameId: Int, defaultIndex: Int = 0): Int {
        return if (viewPager.adapter as? ViewsPagerAdapter != null) {
            // indexOfFirst yields -1 on a miss, which takeIf turns into null so defaultIndex is
            // used.
            tabItems.indexOfFirst { it.nameId == nameId }.takeIf { it >= 0 } ?: defaultIndex
        } else {
            defaultIndex
        }
    }

    fun selectTab(index: Int, smoothScroll: Boolean) {
        viewPager.setCurrentItem(index, smoothScroll)
    }

    /**
     * Returns early only when the bar is already in the requested state and the animation has
     * finished; otherwise the shared animation is started again toward the new state.
     */
    fun showTabs(show: Boolean) {
        val animation = showingAnimation
        val view: View = tabLayout
        if (show) {
            if (view.visibility == View.VISIBLE && animation.hasEnded())
                return
            // Showing sets VISIBLE before animating; hiding does not change visibility here.
            view.visibility = View.VISIBLE
        }
        else {
            if (view.visibility == View.GONE && animation.hasEnded())
                return
        }
        animation.startOnView(view, show)
    }

    private fun saveInstanceArguments() {
        // Nullable lookup because the view may already be gone at detach, in which case nothing is
        // saved.
        rootView?.findViewById<TabLayout?>(R.id.tabs)?.let {
            arguments {
                putInt(ARG_SELECTED_TAB, it.selectedTabPosition)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle is only logged with the current stack trace; execution continues to the
        // reads below.
        if (arguments == null) {
            "this.arguments \u0434\u043e\u043b\u0436\u0435\u043d \u0431\u044b\u0442\u044c \u0443\u043a\u0430\u0437\u0430\u043d \u043f\u0440\u0438 \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u0438 \u0444\u0440\u0430\u0433\u0435\u043c\u0435\u043d\u0442\u0430 BaseTabbedFragment".toString().also { message ->
                Log.wtf("check", message + "\n" + getCurrentStackTrace())
            }
        }
        arguments {
            // Bundle getters default to false and 0 for absent keys, so missing values mean light
            // colors, no shadow and the first tab.
            usePrimaryColorTabs = getBoolean(ARG_USE_PRIMARY_COLOR_TABS)
            hasTabbarShadow = getBoolean(ARG_TABBAR_HAS_SHADOW)
            selectedTabIndex = getInt(ARG_SELECTED_TAB)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Настройка адаптера
        val pages = tabItems.map { it.layoutId }.toIntArray()
        val adapter = ViewsPagerAdapter(requireContext(), pages)
        adapter.listener = (object : ViewsPagerAdapter.Listener
        {
            override fun onPageCreated(position: Int) {
                // Lets subclasses react whenever the adapter creates a page.
                onTabChanged()
            }
            override fun onPageRemove(position: Int) {

            }
        })
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                onViewPageChanged(position)
            }
        })
        // Настройка табов
        val tabLayout = tabLayout
        // Runs before the palette below; configureTabs colors the custom tab views, while
        // setTabTextColors sets the TabLayout's own text colors.
        configureTabs(tabLayout)
        tabLayout.tabMode     = TabLayout.MODE_FIXED
        tabLayout.tabGravity  = TabLayout.GRAVITY_FILL
        if (usePrimaryColorTabs)
        {
            tabLayout.setTabTextColors(
                colorById(R.color.tabs_text_normal),
                colorById(R.color.tabs_text_selected)
            )
            tabLayout.setSelectedTabIndicatorColor(
                colorById(R.color.tabs_selected_indicator)
            )
            tabLayout.setBackgroundColor(
                colorById(R.color.tabs_background)
            )
        }
        else
        {
            tabLayout.setTabTextColors(
                colorById(R.color.light_tabs_text_normal),
                colorById(R.color.light_tabs_text_selected))
            tabLayout.setSelectedTabIndicatorColor(
                colorById(R.color.light_tabs_selected_indicator)
            )
            tabLayout.setBackgroundColor(
                colorById(R.color.light_tabs_background)
            )
        }
        val startPage = this.selectedTabIndex
        // Selected before the listener is added, so this initial selection does not call
        // changeTab; the explicit changeTab at the end then moves the pager to it.
        tabLayout.getTabAt(startPage)?.select()
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                changeTab()
            }
            override fun onTabReselected(tab: TabLayout.Tab) {

            }
            override fun onTabUnselected(tab: TabLayout.Tab) {

            }
        })
        if (!hasTabbarShadow)
            // Zero elevation removes the shadow only when the flag is false; otherwise the
            // layout's elevation stays.
            ViewCompat.setElevation(tabLayout, 0f)
        changeTab()
    }

    open fun configureTabs(tabLayout: TabLayout) {
        // The selected state comes first because a ColorStateList uses the first matching entry
        // and the empty state set matches every state.
        val textColors = if (usePrimaryColorTabs)
        {
            ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf()
                ),
                intArrayOf(
                    colorById(R.color.tabs_text_selected),
                    colorById(R.color.tabs_text_normal)
                )
            )
        }
        else
        {
            ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf()
                ),
                intArrayOf(
                    colorById(R.color.light_tabs_text_selected),
                    colorById(R.color.light_tabs_text_normal)
                )
            )
        }
        for (item in tabItems) {
            val tab = tabLayout.newTab()
            tabLayout.addTab(tab)
            // The cast below requires view_singleline_tab's root to be a TextView, otherwise it
            // throws ClassCastException.
            tab.setCustomView(R.layout.view_singleline_tab).setText(item.nameId)
            (tab.customView as TextView).setTextColor(textColors)

        }
    }
    open fun onViewPageChanged(position: Int) {
        // Selecting the tab fires the tab listener, so changeTab also runs and records this
        // position.
        tabLayout.getTabAt(position)?.select()
        onTabChanged()
    }
    fun changeTab() {
        selectedTabIndex = tabLayout.selectedTabPosition
        // Posting moves the pager after the current event; the context check skips it if the
        // fragment was detached meanwhile.
        rootView?.post {
            if (context == null)
                return@post
            viewPager.setCurrentItem(selectedTabIndex, true)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Сохранить аргументы
        saveInstanceArguments()
    }

    abstract class TabAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Searchable

    /**
     * nameId is the string resource shown on the tab; layoutId is the page layout passed to the
     * adapter.
     */
    data class Tab(
            val nameId: Int,
            val layoutId: Int)
}
