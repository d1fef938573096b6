/*
 * A click handler for value options that starts an activity from the option's context with the
 * title resource id in "titleResource".
 */
package ellevio.ui.dsl

import android.content.Intent

class OptionReferenceWithValueLauncher(private val option: ReferenceValueOption, private val title: Int): (ReferenceValueOption) -> Unit {
    override fun invoke(it: ReferenceValueOption) {
        option.context.startActivity(Intent(option.context, Any::class.java).putExtra("titleResource", title))
    }
}
