/*
 * Serves one ViewPager page per ChatListPage. For each page it inflates a tab binding, attaches
 * the page to that binding and returns a holder that pairs them. destroyItem detaches the page and
 * removes its view. getItemPosition matches holders to pages by folder id, so a reordered list
 * keeps its existing pages.
 */
package com.pelmebex.talker.main.master.chats

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.pelmebex.talker.databinding.ViewChatListTabBinding
import ellevio.utils.getNameTag

class ChatListPagerAdapter(private val context: Context): PagerAdapter() {
    companion object {
        val TAG = this::class.getNameTag()
    }

    private class PageViewHolder(val page: ChatListPage, val views: ViewChatListTabBinding)

    private val pageViews = SparseArray<PageViewHolder>()
    private var pages: List<ChatListPage> = emptyList()

    fun updatePages(pages: List<ChatListPage>) {
        this.pages = pages
        notifyDataSetChanged()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A position past the end yields a bare View that is never added to the container.
        // isViewFromObject and destroyItem ignore it because it is not a holder.
        val page = pages.getOrNull(position)
            ?: return View(context)
        val views = ViewChatListTabBinding.inflate(LayoutInflater.from(context), container, false)
        val viewHolder = PageViewHolder(page, views)
        container.addView(views.root)
        pageViews.put(position, viewHolder)

        page.attach(views)

        return viewHolder
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        val viewHolder = (item as? PageViewHolder) ?: return
        viewHolder.page.detach()
        container.removeView(viewHolder.views.root)
        pageViews.remove(position)
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        val viewHolder = (item as? PageViewHolder)
        return view == viewHolder?.views?.root
    }

    override fun getCount(): Int =
        pages.count()

    override fun getItemPosition(item: Any): Int {
        val viewHolder = (item as? PageViewHolder) ?: return POSITION_NONE

        val oldFolderId = viewHolder.page.folderId
        // Example: if pages [A, B] are replaced by [B, A], A's holder moves to position 1. A
        // folder that is no longer present returns POSITION_NONE, so the pager destroys its page.
        val newPosition = pages.indexOfFirst { it.folderId == oldFolderId }
        return if (newPosition != -1) newPosition else POSITION_NONE
    }
}
