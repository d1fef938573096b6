/*
 * Drives a poll-creation list: row 0 edits the question, and rows 1 onward edit answers, with row
 * p mapped to answers[p - 1]. Text watchers in both holders write every edit back into question or
 * answers and then notify Listener, so these two fields hold the current poll. Answer editing
 * tries to keep one blank entry at the end of answers: when the last entry becomes non-empty, a
 * blank one is appended, up to ANSWERS_LIMIT entries. Rows are removed by the delete button, or by
 * leaving a blank field that is not the last one.
 */
package com.pelmebex.talker.main.details.chat

import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

class CreatePollListAdapter(val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
//region Inner class
    inner class PollHeaderView(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textEdit = itemView.findViewById<EditText>(R.id.textEdit)
        init {
            // Fires on every change, including the setText done in bind, so question is rewritten
            // and the listener called on each rebind too.
            textEdit.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    val str = s?.toString() ?: ""
                    updatePollQuestion(str)
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            })
        }
        fun bind(textValue: String) {
            textEdit.setText(textValue)
        }
    }
//endregion
//region Inner class
    inner class PollAnswerView(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deleteButton = itemView.findViewById<View>(R.id.deleteButton)
        val textEdit = itemView.findViewById<EditText>(R.id.textEdit)
        init {
            deleteButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    // Ignore repeated clicks on the same view within the click timeout
                    val viewId = System.identityHashCode(view)
                    if (setOnClickOnceListener_lastView == viewId &&
                            SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT)
                        return
                    setOnClickOnceListener_lastView = viewId
                    setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                    // During layout changes the position can be NO_POSITION, and deletePollAnswer
                    // then does nothing.
                    deletePollAnswer(bindingAdapterPosition)
                }
            })
            // Passing true keeps the final row, so leaving the trailing blank slot empty does not
            // remove it.
            textEdit.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus && textEdit.text.isBlank())
                    deletePollAnswer(bindingAdapterPosition, true)
            }
            textEdit.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if ((s?.toString()?.length ?: 0) > 0)
                        deleteButton.visibility = View.VISIBLE
                    else if (bindingAdapterPosition == answers.size)
                        deleteButton.visibility = View.GONE
                    updatePollAnswer(bindingAdapterPosition, s?.toString() ?: "")
                    // After any edit the hint switches from the add-answer text to the plain
                    // answer text.
                    textEdit.hint = itemView.resources.getString(R.string.poll_create_answer)
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            })
        }
        fun bind(value: String) {
            textEdit.hint = if (value.isEmpty())
                itemView.resources.getString(R.string.poll_create_add_answer)
            else
                itemView.resources.getString(R.string.poll_create_answer)
            textEdit.setText(value)
            deleteButton.visibility = if (value.length > 0) View.VISIBLE else View.GONE
        }
    }
//endregion

    interface Listener {
        fun onPollAnswersChanged()
        fun onPollQuestionChanged()
    }

    var question = ""
    val answers = mutableListOf("")

    /**
     * One extra row for the question header.
     */
    override fun getItemCount() = answers.size + 1

    override fun getItemViewType(position: Int): Int {
        // Layout resource ids double as view types, so onCreateViewHolder can inflate viewType
        // directly.
        return if (position == 0) R.layout.view_new_poll_header else R.layout.view_new_poll_answer
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == R.layout.view_new_poll_header) {
            val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            PollHeaderView(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            PollAnswerView(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PollHeaderView -> holder.bind(question)
            is PollAnswerView -> holder.bind(answers.getOrNull(position - 1) ?: "")
        }
    }

//region Private methods
//----------------------------------------------------------------------------------------------------------------------
    internal fun updatePollQuestion(newValue: String) {
        question = newValue
        listener.onPollQuestionChanged()
    }
//----------------------------------------------------------------------------------------------------------------------
    private fun appendPollAnswer() {
        // Once 8 entries exist, no new blank row is added.
        if (answers.size >= ANSWERS_LIMIT) return
        val position = answers.size
        answers.add("")
        // Adapter position is list index plus 1 because of the header row.
        notifyItemInserted(position + 1)
        listener.onPollAnswersChanged()
    }
//----------------------------------------------------------------------------------------------------------------------
    internal fun updatePollAnswer(position: Int, value: String) {
        if (position == RecyclerView.NO_POSITION) return
        val i = position - 1
        // An out-of-range index skips the write but still runs the append check and the listener
        // call.
        if (i >= 0 && i < answers.size)
            answers[i] = value
        // Example: answers ["A", ""], typing "B" in row 2 gives ["A", "B"]; the last entry is
        // non-empty, so "" is appended and row 3 inserted.
        if (answers.lastOrNull() != "")
            appendPollAnswer()
        listener.onPollAnswersChanged()
    }
//----------------------------------------------------------------------------------------------------------------------
    private fun deletePollAnswer(position: Int, ifNotLast: Boolean = false) {
        if (position == RecyclerView.NO_POSITION) return
        val i = position - 1
        // With ifNotLast, i == answers.size - 1 means the trailing entry, which is kept.
        if (ifNotLast && i == answers.size - 1) return
        answers.removeAt(i)
        notifyItemRemoved(position)
        listener.onPollAnswersChanged()
        // Example: 8 filled answers, delete one, 7 remain ending non-empty, so a blank is
        // appended; an empty list also gets one, since lastOrNull returns null.
        if (answers.lastOrNull() != "")
            appendPollAnswer()
    }
//endregion

//region Companion object
//----------------------------------------------------------------------------------------------------------------------
    companion object {
        /**
         * The limit counts the trailing blank entry too.
         */
        const val ANSWERS_LIMIT = 8
    }
//endregion
}
