/*
 * Lets the user pick one auto-attendant group. Every group from the injected AutoAttendant is
 * listed as an id and name pair, and a click records the group's id both in the inherited picked
 * value and in the adapter's pickedItem. The companion pick launches the screen with the current
 * selection in the arg1 extra.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelmebex.talker.R
import ellevio.mango.AutoAttendant.AutoAttendant
import ellevio.utils.ActivityWithResult
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class AARulePickGroupActivity : AARulePickActivity(R.layout.activity_aa_pick, R.string.aa_action_group) {

    /**
     * Resolved from Injekt when the activity is constructed, so AutoAttendant must be registered
     * before then.
     */
    private val autoAttendant: AutoAttendant = Injekt.get<AutoAttendant>()
    private var adapter: AAListAdapter? = null

    private val adapterListener = object : AAListAdapter.Listener {

        override fun onItemClick(item: AARulePickValue) {
            // Both are set so the stored pick and the adapter's marker stay in step.
            picked = item.id
            adapter?.pickedItem = item.id
        }
    }

    override fun configure() {
        recyclerView = findViewById(R.id.list)

        val groups = autoAttendant.get().groups
        // Ids become strings to match picked, and a null name shows as "?", so id 7 with no name
        // gives ("7", "?").
        val list = groups.map { grp ->
            AARulePickValue(grp.id.toString(), grp.name ?: "?")
        }

        adapter = AAListAdapter(adapterListener, list).apply {
            // Starts from whatever picked holds when configure runs.
            pickedItem = picked
        }

        recyclerView?.apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(this.context).apply {
                recycleChildrenOnDetach = true
            }
            itemAnimator = null
            addItemDecoration(AAListAdapter.ItemDecoration(this@AARulePickGroupActivity))
            // Qualified with the activity because inside apply a bare adapter would mean the
            // RecyclerView's own property.
            adapter = this@AARulePickGroupActivity.adapter
        }
    }

    companion object {

        fun pick(activity: ActivityWithResult, requestCode: Int, selected: String?) {
            val intent = Intent(activity, AARulePickGroupActivity::class.java)
                    .putExtra("arg1", selected)
            activity.startActivityForResult2(intent, requestCode)
        }
    }
}
