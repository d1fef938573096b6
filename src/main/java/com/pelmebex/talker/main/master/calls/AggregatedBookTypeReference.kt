/*
 * Subclassing FullTypeReference keeps the AggregatedBook type argument at runtime for Injekt
 * lookups.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.messenger.AggregatedBook
import uy.kohesive.injekt.api.FullTypeReference

class AggregatedBookTypeReference : FullTypeReference<AggregatedBook>()
