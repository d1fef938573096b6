/*
 * Shows a screen of a chat's attachments with a toolbar spinner for choosing which attachment
 * group to view. Callers build the launch intent with intent(), passing the chat id and a spinner
 * position; onCreate reads that position, fills the spinner from the attachments_list string array
 * and selects it. Each later selection updates activeGroup and shows a toast naming the chosen
 * entry. The chat id extra is set by intent() but is not read here.
 */
package com.pelmebex.talker.main.details.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import ellevio.utils.enableBackAction
import ellevio.utils.setWindowStatusBarColor
import ellevio.utils.showToast

class AttachmentsListViewActivity : AppCompatActivity() {

    companion object {
        const val ARG_CHAT_ID = "arg1"
        const val ARG_GROUP = "arg2"

        /**
         * The group is stored as an Int extra and read back with a default of 0, so position 0 is
         * used when the extra is missing.
         */
        fun intent(context: Context, chatId: String, group: Int): Intent {
            return Intent(context, AttachmentsListViewActivity::class.java)
                    .putExtra(ARG_CHAT_ID, chatId)
                    .putExtra(ARG_GROUP, group)
        }
    }

    /**
     * Each access calls findViewById, so both getters work only after setContentView has run in
     * onCreate.
     */
    private val toolbar: Toolbar
        get() = findViewById(R.id.toolbar)

    private val groupSpinner: Spinner
        get() = findViewById(R.id.spinner)

    /**
     * This initial value is overwritten in onCreate before anything reads it.
     */
    private var activeGroup = R.id.attachments_list_images

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_attachments_list_view)

        // The title is cleared before setSupportActionBar, so the action bar shows no title text.
        toolbar.title = ""
        setSupportActionBar(toolbar)
        enableBackAction(toolbar, true)
        toolbar.setNavigationOnClickListener { finish() }

        setWindowStatusBarColor(this, ContextCompat.getColor(this, R.color.colorPrimaryDark))

        // From here on activeGroup holds a spinner position, starting at the requested group
        // (the first entry when none is passed).
        activeGroup = intent.getIntExtra(ARG_GROUP, 0)

        val spinnerTitles = resources.getStringArray(R.array.attachments_list)
        val spinnerArrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, spinnerTitles)
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        groupSpinner.adapter = spinnerArrayAdapter
        // The selection is set before the listener is attached.
        groupSpinner.setSelection(activeGroup)
        groupSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                // The view can be null, so activeGroup changes only when a row view exists and it
                // is a TextView, which simple_spinner_item provides.
                if (view is TextView) {
                    this@AttachmentsListViewActivity.showToast("выбран: ${view.text}")
                    activeGroup = pos
                }
            }

            // With nothing selected, activeGroup keeps its last value.
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

}
