/*
 * Base activity that shows a layout containing a RecyclerView with id list, classifies the screen
 * as normal or large, and sets up the list with a vertical linear layout and spacing decoration.
 * Subclasses pass their layout to the constructor and can read resourceType after super.onCreate
 * has returned. The toolbar home button closes the activity.
 */
package ellevio.ui

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import ellevio.utils.ActivityWithResult
import ellevio.utils.SpacingItemDecoration

open class RecyclerViewActivity(val viewResourceId: Int) : ActivityWithResult() {
    companion object {
        val SCREEN_NORMAL = 0
        val SCREEN_LARGE = 1
    }

    protected var resourceType: Int = 0

    /**
     * Looks the view up on every access, so it is only valid after setContentView with a layout
     * that has R.id.list.
     */
    protected val rv: RecyclerView get() = findViewById(R.id.list)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(viewResourceId)

        // wide screens and large layouts use the large resources
        val currentScreenConfiguration = when {
            // Width alone is enough, for example 840dp wide counts as large whatever the layout
            // size bucket says.
            resources.configuration.screenWidthDp > 820 -> SCREEN_LARGE
            // The infix and binds tighter than >=, so the masked size bucket is compared; large
            // and xlarge buckets both count as large.
            resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE -> SCREEN_LARGE
            else -> SCREEN_NORMAL
        }

        // Each known value maps to itself; any other value falls back to normal.
        resourceType = when (currentScreenConfiguration) {
            SCREEN_NORMAL -> SCREEN_NORMAL
            SCREEN_LARGE -> SCREEN_LARGE
            else -> SCREEN_NORMAL
        }

        // Must come after setContentView, since rv resolves the list from the content view.
        rv.layoutManager = LinearLayoutManager(rv.context)
        rv.addItemDecoration(SpacingItemDecoration(rv.context))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.w("RecyclerViewActivity", "TODO")
    }
}
