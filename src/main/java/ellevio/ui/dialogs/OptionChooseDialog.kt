/*
 * Builds an alert dialog whose custom view is a vertical list of RadioButtonOption rows, one per
 * option. The dialog is created before the rows so that each row's change handler can dismiss it.
 * Options are identified by their title resource id, both for the initial check and for the value
 * passed back.
 */
package ellevio.ui.dialogs

import android.content.Context
import android.widget.LinearLayout
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import ellevio.ui.dsl.RadioButtonOption

/**
 * A dialog that lists [options] as radio rows with the [selected] one checked. A tap closes it and
 * hands the picked option's title resource to [onSelected].
 */
class OptionChooseDialog(
    context: Context,
    @StringRes selected: Int,
    @StringRes title: Int,
    options: List<Option>,
    onSelected: (Int) -> Unit
) {
    class Option(@StringRes val title: Int, @StringRes val description: Int? = null)

    private val dialog: AlertDialog

    init {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        dialog = AlertDialog.Builder(context).logged
            .setTitle(title)
            .setView(list)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        options.forEachIndexed { index, option ->
            list.addView(RadioButtonOption(context).apply {
                this.title = context.getString(option.title)
                subtitle = option.description?.let { context.getString(it) }
                // There is no separator after the last row: with three options, rows 0 and 1 get
                // one and row 2 does not.
                separator = index < options.size - 1
                // Matching is by title resource, so two options sharing a title would both start
                // checked.
                isChecked = option.title == selected
                // Any change event closes the dialog and reports, and the handler's arguments are
                // ignored.
                onChanged { _, _ ->
                    dialog.dismiss()
                    onSelected(option.title)
                }
            })
        }
    }

    fun show() = dialog.show()
}
