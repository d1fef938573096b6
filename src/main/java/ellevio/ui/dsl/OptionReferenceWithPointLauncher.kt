/*
 * A click handler that starts an activity from the point option's context, passing the title
 * resource id as the "titleResource" extra.
 */
package ellevio.ui.dsl

import android.content.Intent

class OptionReferenceWithPointLauncher(private val point: ReferenceOptionWithPoint, private val title: Int): (ReferenceOption) -> Unit {
    override fun invoke(it: ReferenceOption) {
        point.context.startActivity(Intent(point.context, Any::class.java).putExtra("titleResource", title))
    }
}
