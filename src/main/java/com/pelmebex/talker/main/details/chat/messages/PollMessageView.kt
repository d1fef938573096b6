/*
 * Renders a poll message in one of two modes, chosen by whether the current user has voted. Voters
 * see read-only rows with counts, percentages and disabled bars; others see tappable options that
 * report the picked index to the adapter's listener. Each bind rebuilds every row. While the rows
 * are built, reactionsWidth tracks the widest measured text, and that value caps the reactions
 * view's width.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.MessagesAdapter

import kotlin.math.max

import ellevio.messenger.PollMessage
import ellevio.utils.appendStyled
import ellevio.utils.dpToPx
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.spToPx

class PollMessageView(itemView: View, adapter: MessagesAdapter) : BaseMessageView<PollMessage>(itemView, adapter) {
    companion object {
        @JvmField
        val INCOMING_LAYOUT_ID = R.layout.view_chat_poll_message_incoming
        @JvmField
        val OUTGOING_LAYOUT_ID = R.layout.view_chat_poll_message_outgoing
    }

    private val question: TextView = itemView.findViewById(R.id.question)
    private val answersDelimiter: View = itemView.findViewById(R.id.answersDelimiter)
    private val answersList: LinearLayout = itemView.findViewById(R.id.answers)
    private val totalVotes: TextView = itemView.findViewById(R.id.totalVotes)
    /**
     * Widest text width in pixels seen during the current configure pass.
     */
    private var reactionsWidth = 0f

    override fun bind(item: PollMessage, position: Int) {
        super.bind(item, position)
        configure()
    }

    private fun configure() {
        // Without poll data nothing is redrawn, so rows from an earlier bind stay in place.
        val data = item?.data ?: return
        val context = answersList.context
        // A null vote flag counts as not voted, so the selectable list is shown.
        val done = data.isMyVote ?: false

        question.text = data.title
        // Cleared first because a rebind would otherwise stack new rows under the old ones.
        answersList.removeAllViews()
        answersDelimiter.visibility = if (done) View.VISIBLE else View.GONE
        // Must run before the loop: it resets the running width, and both inflate helpers only
        // ever raise it.
        reactionsWidth = question.paint.measureText(data.title)
        for ((index, option) in data.options.withIndex()) {
            answersList.addView(
                if (done)
                    inflateOption(context, option.option, option.isMyVote ?: false, option.votes ?: 0, data.totalVoted ?: 0)
                else
                    inflateOptionToSelect(context, option.option, index)
            )
        }
        totalVotes.text = context.getString(R.string.poll_votes_count, data.totalVoted ?: 0)
        // The reactions view gets at least 180sp, or the widest measured text if that is larger.
        reactions?.maxWidth = max(spToPx(180), reactionsWidth.toInt())
    }

    private fun inflateOption(context: Context, option: String, isMyVote: Boolean, votes: Int, totalVoted: Int): View {
        val answer = LayoutInflater.from(context).inflate(R.layout.view_chat_poll_message_item, answersList, false)

        val answerView = answer.findViewById<TextView>(R.id.answer)
        val answerPercentView = answer.findViewById<TextView>(R.id.answerPercent)
        val answerProgressBar = answer.findViewById<SeekBar>(R.id.answerProgress)

        answerView.text = SpannableStringBuilder()
                .appendStyled(
                        context,
                        option,
                        if (isMyVote) R.style.ChatPollMessageOptionTextSelected
                        else R.style.ChatPollMessageOptionText)
                .append("\u00a0\u00a0\u00a0\u00a0")
                .appendStyled(context, votes.toString(), R.style.ChatPollMessageOptionCounter)

        // Integer division truncates, so 1 vote of 3 shows 33%; a total of zero shows 0% instead
        // of dividing by zero.
        answerPercentView.text = "${if (totalVoted > 0) votes * 100 / totalVoted else 0}%"
        // The bar's scale is the total vote count, so 1 of 3 fills a third of the track; disabling
        // it stops the user from dragging it.
        answerProgressBar.max = totalVoted
        answerProgressBar.progress = votes
        answerProgressBar.isEnabled = false

        reactionsWidth = max(reactionsWidth, answerView.paint.measureText(answerView.text.toString()) + spToPx(60))
        return answer
    }

    private fun inflateOptionToSelect(context: Context, option: String, index: Int): View {
        // If the layout's root is not a TextView, a blank View with no text or click handling is
        // added instead.
        val answerView: TextView = LayoutInflater.from(context).inflate(R.layout.view_chat_poll_message_item_to_select, answersList, false) as? TextView
                ?: return View(context)
        answerView.text = option
        answerView.setOnClickOnceListener {
            item?.let {
                // The option's position in data.options is passed as the action id, so the
                // listener learns which answer was picked.
                adapter.internalListener.onListItemActionClick(it, answerView, index)
            }
        }

        reactionsWidth = max(reactionsWidth, answerView.paint.measureText(answerView.text.toString()) + dpToPx(4))
        return answerView
    }
}
