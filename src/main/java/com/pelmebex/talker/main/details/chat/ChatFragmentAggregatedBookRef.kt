/*
 * Concrete FullTypeReference so Injekt can resolve the AggregatedBook type.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.AggregatedBook
import uy.kohesive.injekt.api.FullTypeReference

class ChatFragmentAggregatedBookRef : FullTypeReference<AggregatedBook>()
