/*
 * Renders a poll message inside the shared chat message template, inflating the poll block from
 * its view stub on first bind. bindContent sets the question and total count and rebuilds the
 * answer rows. Once the user has voted, each row shows its vote counter, percentage and a progress
 * bar; otherwise each row is a clickable option that reports its index to the adapter's listener.
 * While rows are built, the helpers widen reactionsWidth to the widest measured text, and
 * bindContent then caps the reactions bar with it.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ChatMessagePollBlockBinding
import com.pelmebex.talker.databinding.ChatMessageTemplateBinding
import com.pelmebex.talker.databinding.ViewChatPollMessageItemBinding
import com.pelmebex.talker.databinding.ViewChatPollMessageItemToSelectBinding
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import ellevio.messenger.PollMessage
import ellevio.utils.appendStyled
import ellevio.utils.dpToPx
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.spToPx

class ComplexPollMessageView(binding: ChatMessageTemplateBinding, adapter: MessagesAdapter) :
    ComplexMessageView<PollMessage>(binding, adapter) {

    private var pollBinding: ChatMessagePollBlockBinding? = null
    /**
     * Widest text width in pixels seen during the current bind; bindContent resets it to the
     * question width, and the option helpers only ever grow it.
     */
    private var reactionsWidth = 0f

    override fun bindContent() {
        val item = item ?: return
        val view = getView() ?: return
        val data = item.data
        val context = view.answers.context
        // A null flag counts as not voted, so the poll shows selectable options.
        val isMyVote = data.isMyVote == true
        view.question.text = data.title
        // Rows are cleared before re-adding so a recycled holder does not keep the previous
        // message's options.
        view.answers.removeAllViews()
        view.answersDelimiter.isVisible = isMyVote
        // Must run before the option loop, because the helpers compare against this value and only
        // increase it.
        reactionsWidth = view.question.paint.measureText(data.title)
        data.options.forEachIndexed { index, option ->
            view.answers.addView(
                if (isMyVote)
                    inflateOption(
                        view.answers,
                        option.option,
                        option.isMyVote == true,
                        option.votes ?: 0,
                        data.totalVoted ?: 0
                    )
                else
                    inflateOptionToSelect(
                        view.answers,
                        option.option,
                        index
                    )
            )
        }
        view.totalVotes.text = context.getString(R.string.poll_votes_count, data.totalVoted ?: 0)
        // The bar is never narrower than 180sp; widths from the text win only when larger. For
        // example, a 700px widest row beats a 180sp value of 540px.
        binding.chatMessageReactions.maxWidth =
            maxOf(spToPx(180), reactionsWidth.toInt())
    }

    private fun inflateOption(
        answers: ViewGroup,
        option: String,
        isMyVote: Boolean,
        votes: Int,
        votedTotal: Int
    ): View {
        val context = answers.context
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val optionBinding = ViewChatPollMessageItemBinding.inflate(inflater, answers, false)
        optionBinding.answer.text =
            SpannableStringBuilder()
                .appendStyled(
                    context,
                    option,
                    if (isMyVote) R.style.ChatPollMessageOptionTextSelected else R.style.ChatPollMessageOptionText
                )
                .append("\u00a0\u00a0\u00a0\u00a0")
                .appendStyled(
                    context,
                    votes.toString(),
                    R.style.ChatPollMessageOptionCounter
                )
        // Integer division truncates, so 2 of 3 votes gives 66%; a total of zero shows 0% instead
        // of dividing by zero.
        optionBinding.answerPercent.text =
            "${if (votedTotal > 0) (votes * 100) / votedTotal else 0}%"
        optionBinding.answerProgress.max = votedTotal
        optionBinding.answerProgress.progress = votes
        // The bar is disabled and only displays this option's share of votes.
        optionBinding.answerProgress.isEnabled = false
        // The row width counts the option text, the no-break spaces and the counter, then adds a
        // fixed 60sp.
        reactionsWidth =
            maxOf(
                reactionsWidth,
                optionBinding.answer.paint.measureText(optionBinding.answer.text.toString()) + spToPx(60)
            )
        return optionBinding.root
    }

    private fun inflateOptionToSelect(answers: ViewGroup, option: String, index: Int): View {
        val context = answers.context
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val optionBinding =
            ViewChatPollMessageItemToSelectBinding.inflate(inflater, answers, false).root
        optionBinding.apply {
            text = option
            // The option's position is passed where other message views pass a view id, and the
            // item is read at click time.
            setOnClickOnceListener {
                item?.let {
                    adapter.internalListener.onListItemActionClick(it, this, index)
                }
            }
            // The label is measured after its text is set, with 4dp added.
            reactionsWidth =
                maxOf(
                    reactionsWidth,
                    paint.measureText(text.toString()) + dpToPx(4)
                )
        }
        return optionBinding
    }

    // Inflates the poll block stub on first use and keeps its binding
    private fun getView(): ChatMessagePollBlockBinding? {
        if (pollBinding == null) {
            // The listener is set before inflate() because pollBinding is assigned only inside
            // that callback. After inflation the stub is gone, and later calls return the cached
            // binding.
            binding.chatMessagePollBlock.viewStub?.setOnInflateListener { _, view ->
                pollBinding = ChatMessagePollBlockBinding.bind(view)
            }
            binding.chatMessagePollBlock.viewStub?.inflate()
        }
        return pollBinding
    }
}
