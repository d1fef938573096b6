/*
 * Helpers that set TextView text with emoji spans and map a ticket status to a colour. Texts of up
 * to 100 characters get their spans built on the calling thread. Longer texts are shown plain at
 * once, and their spans are built on a single background thread. Each call tags the view with a
 * new number, and a background result is applied only if the view still carries that tag.
 */
package com.pelmebex.talker.tickets

import android.text.SpannableStringBuilder
import android.widget.TextView
import com.pelmebex.talker.R
import com.rockerhieu.emojicon.EmojiBuilder
import com.rockerhieu.emojicon.EmojiSpan
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min
import ellevio.api.tickets.TicketStatus
import ellevio.api.tickets.isActiveTicket
import ellevio.api.tickets.isNewTicket
import ellevio.utils.getColorValue
import ellevio.utils.uiHandler

/**
 * A single thread runs the span jobs one at a time, in submission order.
 */
private val messageSpanExecutor: ExecutorService = Executors.newSingleThreadExecutor()
private var nextEmojiTag = 1L
fun TextView.setTextWithEmoji(text: String) {
    val emojiTag = nextEmojiTag++

    setTag(emojiTag)
    val runnable = Runnable {
        val spannable = SpannableStringBuilder().apply {
            append(text)
        }
        val textSize = textSize.toInt()

        // Emoji scanning covers at most the first 300 characters; in a 500-character text,
        // characters 300 to 499 stay plain.
        EmojiBuilder.addEmojis(
                context,
                spannable,
                textSize,
                0,
                0,
                min(300, spannable.length)
        )

        val spans = spannable.getSpans(0, spannable.length, EmojiSpan::class.java)
        val hasSpan = spans.size > 0

        // Off the UI thread, the plain text was already set before submission, so a result is
        // posted only when spans were found.
        if (uiHandler.looper.thread == Thread.currentThread()) {
            if (hasSpan) setText(spannable)
            else setText(text)

        } else if (hasSpan) {
            uiHandler.post {
                // Skip if the view has been given newer text meanwhile
                if (getTag() == emojiTag)
                    setText(spannable)
            }
        }
    }

    if (text.length <= 100) {
        runnable.run()
    } else {
        setText(text)
        messageSpanExecutor.submit(runnable)
    }
}

/**
 * New is checked before active, so a status that matches both gets the new colour.
 */
fun TicketStatus.toTicketStatusColor(): Int {
    val colorId = when {
        isNewTicket -> R.color.support_ticket_new
        isActiveTicket -> R.color.support_ticket_active
        else -> R.color.support_ticket_inactive
    }
    return getColorValue(colorId)
}
