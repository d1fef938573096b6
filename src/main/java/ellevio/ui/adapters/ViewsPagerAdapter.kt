/*
 * Backs a ViewPager whose pages are inflated from an array of layout resource ids, one layout per
 * position. Each created page is wrapped in a Page that holds its layout id and view, and a
 * SparseArray records which view sits at each position so getPageAt can return it. After
 * updatePages swaps the ids, the pager calls getItemPosition for each live page. A page whose
 * layout id is still present is re-keyed to its new index, and every other page is destroyed. The
 * listener is told each time a page is created or removed.
 */
package ellevio.ui.adapters

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

class ViewsPagerAdapter(private val context: Context, private var pageViewIds: IntArray) : PagerAdapter() {
    /**
     * Keyed by position and holding only instantiated pages, so getPageAt returns null for any
     * other position.
     */
    private val pager = SparseArray<View>()
    
    var listener: Listener? = null
    
    fun getPageAt(position: Int) = pager.get(position)
    
    fun updatePages(viewIds: IntArray) {
        pageViewIds = viewIds
        notifyDataSetChanged()
    }
    
    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        // A position past the ids gets a bare View that is neither added nor a Page, so
        // destroyItem ignores it and getItemPosition reports it as gone.
        if (position >= pageViewIds.size) {
            return View(context)
        }

        val inflater = LayoutInflater.from(context)
        val view = pageViewIds[position].let {
            val view = inflater.inflate(it, collection, false)
            collection.addView(view)

            return@let Page(it, view)
        }

        pager.put(position, view.view)
        // The listener runs after the view is added and recorded, so it can already reach the page
        // through getPageAt.
        listener?.onPageCreated(position)
        
        return view
    }

    override fun destroyItem(collection: ViewGroup, position: Int, item: Any) {
        val view = (item as? Page)?.view ?: return

        // The listener is called before the view leaves the container and the map.
        listener?.onPageRemove(position)
        collection.removeView(view)

        // The guard keeps an entry that movePage has already assigned to this position for another
        // page.
        if (pager.get(position) == view) {
            pager.remove(position)
        }
    }

    override fun getCount() = pageViewIds.size

    override fun getItemPosition(item: Any): Int {
        val view = (item as? Page) ?: return PagerAdapter.POSITION_NONE

        // Pages are matched by layout id, so pages that share an id all map to the first matching
        // index. For example, ids [A, B] becoming [B] move page B from 1 to 0 and drop page A.
        return pageViewIds.indexOfFirst {
            it == view.layoutId
        }
            .takeIf {
                it != -1
            }
            ?.also {
                movePage(view.view, it)
            }
            ?: PagerAdapter.POSITION_NONE
    }

    private fun movePage(view: View, position: Int) {
        val index = pager.indexOfValue(view)
        // The old key is removed first so the view is not listed under two positions.
        if (index >= 0 && pager.keyAt(index) != position) {
            pager.removeAt(index)
        }
        pager.put(position, view)
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        return (item as? Page)?.view == view
    }

    override fun getPageTitle(position: Int) = "page #$position"
    
    private class Page(val layoutId: Int, val view: View)
    
    interface Listener {
        fun onPageCreated(position: Int)
        fun onPageRemove(position: Int)
    }
}
