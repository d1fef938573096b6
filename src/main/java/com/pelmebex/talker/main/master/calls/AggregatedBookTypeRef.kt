/*
 * Subclassing FullTypeReference captures AggregatedBook as a full type key for Injekt.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.messenger.AggregatedBook
import uy.kohesive.injekt.api.FullTypeReference

class AggregatedBookTypeRef : FullTypeReference<AggregatedBook>()
