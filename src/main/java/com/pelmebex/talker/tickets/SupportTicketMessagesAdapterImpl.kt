/*
 * Turns support ticket data into a chat-style RecyclerView list. updateNewTicket builds the
 * question, answer and choice bubbles while a ticket is being created. updateExisting replays that
 * dialogue for a saved ticket, adds its comments and any comments still being sent, sorts them by
 * time and puts a date separator before each new day. Both end in set, which swaps the list,
 * refreshes the adapter and reports the new count to the listener. Each message's kind and
 * direction pick a layout id, and that id is also the view type.
 */
package com.pelmebex.talker.tickets

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import ellevio.api.tickets.SupportTickets
import ellevio.api.tickets.Ticket
import ellevio.api.tickets.TicketCategory
import ellevio.api.tickets.TicketDeliveryState
import ellevio.http.HttpFileDownload
import ellevio.singletons.Clock
import ellevio.utils.notifyDataSetChanged
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class SupportTicketMessagesAdapterImpl(
    val context: Context,
    override val httpFileDownload: HttpFileDownload,
    override val listener: SupportTicketMessagesAdapter.Listener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SupportTicketMessagesAdapter {

    companion object {
        private const val TAG = "SupportTicketMessagesAdapter"
    }

    /**
     * Injected store, read only for comments still being sent for the current ticket.
     */
    private val tickets: SupportTickets = injekt.get()

    override fun getItemCount(): Int = messages.size

    /**
     * Layout resource ids serve as view types, so onCreateViewHolder inflates the type directly;
     * comments and bug reports share the incoming or outgoing text layouts.
     */
    override fun getItemViewType(position: Int) =
        when (messages.getOrNull(position)) {
            null -> RecyclerView.NO_POSITION
            is TicketMessage.Separator -> R.layout.view_chat_date_separator
            is TicketMessage.Action -> R.layout.view_ticket_action_message_outgoing
            is TicketMessage.Comment ->
                if (messages[position].incoming)
                    R.layout.view_ticket_text_message_incoming
                else
                    R.layout.view_ticket_text_message_outgoing
            is TicketMessage.Bugreport ->
                if (messages[position].incoming)
                    R.layout.view_ticket_text_message_incoming
                else
                    R.layout.view_ticket_text_message_outgoing
        }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int) =
        LayoutInflater.from(context).let { layoutInflater ->
            when (type) {
                R.layout.view_chat_date_separator ->
                    TicketMessageSeparatorView(layoutInflater.inflate(type, parent, false), this)

                R.layout.view_ticket_action_message_outgoing ->
                    TicketMessageActionView(layoutInflater.inflate(type, parent, false), this)

                R.layout.view_ticket_text_message_incoming,
                R.layout.view_ticket_text_message_outgoing ->
                    TicketMessagesCommentView(layoutInflater.inflate(type, parent, false), this)

                else ->
                    TicketMessageSeparatorView(layoutInflater.inflate(type, parent, false), this)
                        .apply { itemView.isVisible = false }
            }
        }

    /**
     * Positions past the list are skipped; comments and bug reports both go to the comment holder,
     * which gets the message without a cast.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        messages.getOrNull(position)?.let {
            when (holder) {
                is TicketMessageSeparatorView -> holder.bind(it as TicketMessage.Separator)
                is TicketMessageActionView -> holder.bind(it as TicketMessage.Action)
                is TicketMessagesCommentView -> holder.bind(it)
            }
        }
    }

    /**
     * Calls unbind(true) on holders that implement TicketMessagesView before their view is reused.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        (holder as? TicketMessagesView<*>)?.unbind(true)
    }

    private var ticketId: String = ""
    private var messages: List<TicketMessage> = emptyList()

    /**
     * Day index in local time: milliseconds after Clock.utcToLocal divided by 86,400,000, so a
     * local time of 90,000,000 ms gives key 1; messages with equal keys share one separator.
     */
    private fun dateKeyForTime(time: Long) = Clock.utcToLocal(time) / (1000 * 60 * 60 * 24) // 1 day

    // Builds the question/answer dialogue for a ticket that is being created.
    override fun updateNewTicket(state: CreateNewTicketState) {
        val ticketMessages = mutableListOf<TicketMessage>()
        val date = state.created
        ticketMessages.addQuestion(date,
            context.getString(R.string.support_ticket_intro_category))
        // Step 1 offers each menu group as an action whose id is its menu index; later steps show
        // the chosen group as the user's answer.
        if (state.step == 1) {
            supportTicketNewMenu.forEachIndexed { index, pair ->
                ticketMessages.addAction(date, index, pair.first)
            }
        } else {
            state.categoryGroup?.let { title ->
                ticketMessages.addAnswer(date, title)
            }
        }
        // From step 3 the subject question follows; step 3 lists the group's categories plus a
        // back action with id -1, and later steps show the chosen category instead.
        if (state.step >= 3) {
            ticketMessages.addQuestion(date,
                context.getString(R.string.support_ticket_intro_subject))
            if (state.step == 3) {
                state.categoryList?.forEachIndexed { index, category ->
                    ticketMessages.addAction(date, index, category.title)
                }
                ticketMessages.addAction(date, -1, "◀ ${context.getString(R.string.action_back)}")
            } else {
                state.category?.let { category ->
                    ticketMessages.addAnswer(date, category.title)
                }
            }
        }
        // From step 5 the describe question is added; every message built here carries
        // state.created as its time.
        if (state.step >= 5) {
            ticketMessages.addQuestion(date,
                context.getString(R.string.support_ticket_intro_describe))
        }
        set(ticketMessages)
    }

    /**
     * Questions are incoming comments and answers are outgoing ones; ids come from the list size,
     * so they are unique within one build, the first being pseudo-00000000.
     */
    private fun MutableList<TicketMessage>.addQuestion(
        date: Long,
        title: String,
    ) = add(TicketMessage.Comment(title, null, pseudoId(size), date,
        true, TicketDeliveryState.Sent))

    private fun MutableList<TicketMessage>.addAnswer(
        date: Long,
        title: String,
    ) = add(TicketMessage.Comment(title, null, pseudoId(size), date,
        false, TicketDeliveryState.Sent))

    private fun MutableList<TicketMessage>.addAction(
        date: Long,
        actionId: Int,
        title: String,
    ) = add(TicketMessage.Action(title, actionId, pseudoId(size),
        date))

    /**
     * A null ticket clears the id and empties the list.
     */
    override fun updateExisting(ticket: Ticket?) {
        if (ticket == null) {
            ticketId = ""
            set(emptyList())
            return
        }

        ticketId = ticket.ticketId
        // The ticket date is scaled by 1000 to match the millisecond timestamps that the day keys
        // and sorting use.
        val date = ticket.createdDate * 1000L
        val category = ticket.category ?: TicketCategory.Unknown
        // Finds the menu group whose list holds this category; with no match, the unknown
        // category's title is shown below.
        val categoryGroupTitle =
            supportTicketNewMenu.find { category in it.second }?.first
        val ticketMessages = mutableListOf<TicketMessage>()
        // Replays the creation dialogue as seven comments, all at the ticket's date; their
        // zero-padded pseudo ids keep them in order when sorting ties on time.
        ticketMessages.addIntroComment(date, true,
            context.getString(R.string.support_ticket_intro_category))
        ticketMessages.addIntroComment(date, false,
            categoryGroupTitle ?: TicketCategory.Unknown.title)
        ticketMessages.addIntroComment(date, true,
            context.getString(R.string.support_ticket_intro_subject))
        ticketMessages.addIntroComment(date, false, category.title)
        ticketMessages.addIntroComment(date, true,
            context.getString(R.string.support_ticket_intro_describe))
        // The description is taken from the ticket text after stripping a fixed leading label and
        // cutting at the last trailing label block.
        ticketMessages.addIntroComment(date, false,
            stringFromTicketText(ticket.message).removePrefix("Пользовательское описание ошибки: ").substringBeforeLast("\n\nФИО: "))
        ticketMessages.addIntroComment(date, true,
            context.getString(R.string.support_ticket_intro_thankyou, ticket.number))
        ticket.comments?.let {
            ticketMessages.addAll(it.map { comment -> comment.toTicketMessage() })
        }
        // Adds comments held in the store's sending map under this ticket id.
        tickets.sendingComments.value[ticketId]?.let {
            ticketMessages.addAll(it.map { comment -> comment.toTicketMessage() })
        }

        // Sorts first, then inserts a separator wherever the day key changes; i also steps over
        // each inserted separator, so days 5, 5, 6 become separator, m, m, separator, m.
        ticketMessages.sortWith(sortTicketMessageByTime)
        var lastDateKey = Long.MIN_VALUE
        var i = 0
        while (i < ticketMessages.size) {
            val message = ticketMessages[i]
            val currentDateKey = dateKeyForTime(message.timestamp)
            if (lastDateKey != currentDateKey) {
                ticketMessages.add(i, TicketMessage.Separator(message.timestamp))
                lastDateKey = currentDateKey
                ++i
            }
            ++i
        }
        set(ticketMessages)
    }

    private fun MutableList<TicketMessage>.addIntroComment(
        timestamp: Long,
        incoming: Boolean,
        message: String
    ) = add(TicketMessage.Comment(message, null, pseudoId(size),
        timestamp, incoming, TicketDeliveryState.Sent))

    /**
     * The old count is taken before the swap so that notifyDataSetChanged(oldCount) gets the
     * previous size.
     */
    private fun set(items: List<TicketMessage>) {
        val oldCount = this.messages.size
        this.messages = items
        notifyDataSetChanged(oldCount)
        listener.onMessagesCountChanged(this.messages.size)
    }
}
