/*
 * Lets the user compose a poll for one chat and send it. CreatePollListAdapter holds the question
 * and the answers and reports edits through adapterListener. The listener refreshes the summary
 * text and invalidates the options menu, so onCreateOptionsMenu checks again whether OK is
 * enabled. OK sends the trimmed payload with chatting.sendPoll and closes the screen, while back
 * goes to confirmAndFinish, which asks before discarding typed text.
 */
package com.pelmebex.talker.main.details.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityCreatePollBinding
import ellevio.messenger.Chatting
import ellevio.messenger.PollMessage
import ellevio.ui.dialogs.logged
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.enable
import ellevio.utils.configureBackNavigation
import ellevio.utils.contains
import ellevio.utils.createThemedDangerYesNo
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class CreatePollActivity : AppCompatActivity() {

    companion object {
        const val ARG_CHAT_ID = "chatId"

        /**
         * Builds the launch intent; onCreate reads the chat id back under ARG_CHAT_ID and uses an
         * empty string if it is missing.
         */
        fun intent(context: Context, chatId: String): Intent =
            Intent(context, CreatePollActivity::class.java)
                .putExtra(ARG_CHAT_ID, chatId)
    }


    private lateinit var binding: ActivityCreatePollBinding
    private val chatting: Chatting = Injekt.get()

    private var chatId: String = ""
    private val adapterListener = object : CreatePollListAdapter.Listener {
        override fun onPollQuestionChanged() {
            invalidateOptionsMenu()
        }

        override fun onPollAnswersChanged() {
            // Trailing empty answers are dropped before counting, so ["a", "b", ""] counts 2 and
            // leaves 6 remaining; at 0 or below, the full-summary string is shown.
            val answers = adapter.answers
                .dropLastWhile { it.isEmpty() }

            // a poll holds at most 8 answers
            val remaining = 8 - answers.size

            binding.apply {
                summaryText.text = if (remaining > 0) {
                    resources.getQuantityString(R.plurals.poll_create_summary, remaining, remaining)
                } else {
                    resources.getString(R.string.poll_create_summary_full)
                }
            }
            invalidateOptionsMenu()
        }
    }

    /**
     * adapterListener is declared above because it is passed in here; its callbacks read adapter
     * only when they are invoked.
     */
    private val adapter: CreatePollListAdapter = CreatePollListAdapter(adapterListener)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityCreatePollBinding.inflate(layoutInflater)

        setContentView(binding.root)
        adjustActivityInsets(
            statusBarStyle = StatusStyle.dark,
            topBound = binding.toolbar,
            bottomBound = binding.summaryText,
            navigationBarStyle = NavigationStyle.settings
        )

        binding.toolbar.configureBackNavigation(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                confirmAndFinish()
            }
        })
        supportActionBar?.setTitle(R.string.poll_create_title)

        chatId = intent.getStringExtra(ARG_CHAT_ID).orEmpty()

        binding.answersList.apply {
            layoutManager = LinearLayoutManager(this@CreatePollActivity, RecyclerView.VERTICAL, false)
            adapter = this@CreatePollActivity.adapter
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_ok, menu)

        // OK is enabled only when the question is non-blank and the contains check finds a
        // non-blank answer; each menu invalidation from the listener runs this again.
        val okAllowed = adapter.question.isNotBlank()
                && adapter.answers.contains { it.isNotBlank() }

        menu.findItem(R.id.action_ok)?.enable(okAllowed)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_ok -> {
                createPoll()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Trims the question, drops blank answers and trims the rest, so the answers ["  Yes ", " ",
     * "No"] become the options "Yes" and "No".
     */
    private fun createPollPayload(): PollMessage.Payload {
        val title = adapter.question.trim()
        val options = adapter.answers
            .filterNot { it.isBlank() }
            .map { PollMessage.Option(it.trim(), null, null) }
        return PollMessage.Payload(title, options, null, null)
    }

    /**
     * Sends with no checks of its own; OK is gated by the enabled state that onCreateOptionsMenu
     * sets.
     */
    private fun createPoll() {
        chatting.sendPoll(chatId, createPollPayload())
        finish()
    }

    private fun confirmAndFinish() {
        val payload = createPollPayload()
        // Blank answers are already filtered out, so an all-blank form gives an empty title and an
        // empty options list, for which all is true, and the screen closes without asking.
        if (payload.title.isEmpty() && payload.options.all { it.option.isEmpty() }) {
            finish()
        } else {
            // Otherwise a confirmation comes first: Stay only dismisses the dialog, while Reset
            // dismisses it and finishes, which drops the draft.
            AlertDialog.Builder(this).logged
                .setMessage(R.string.dismiss_unsaved_confirmation)
                .setNegativeButton(R.string.action_stay) { dialog, _ -> dialog.dismiss() }
                .setPositiveButton(R.string.action_reset) { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
                .createThemedDangerYesNo()
                .show()
        }
    }
}
