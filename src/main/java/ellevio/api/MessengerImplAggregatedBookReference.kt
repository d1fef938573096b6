/*
 * Captures the full AggregatedBook type as an Injekt type reference key.
 */
package ellevio.api

import ellevio.messenger.AggregatedBook
import uy.kohesive.injekt.api.FullTypeReference

class MessengerImplAggregatedBookReference : FullTypeReference<AggregatedBook>()
