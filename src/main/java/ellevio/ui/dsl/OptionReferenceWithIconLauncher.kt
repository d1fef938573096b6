/*
 * A click handler for icon options that starts an activity from the option's context with the
 * title resource id in "titleResource".
 */
package ellevio.ui.dsl

import android.content.Intent

class OptionReferenceWithIconLauncher(private val option: ReferenceOption, private val title: Int): (ReferenceOption) -> Unit {
    override fun invoke(it: ReferenceOption) {

        option.context.startActivity(Intent(option.context, Any::class.java).putExtra("titleResource", title))
    }
}
