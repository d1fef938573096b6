/*
 * Injekt type reference that carries the full type of AggregatedBook for lookups.
 */
package com.pelmebex.talker

import ellevio.messenger.AggregatedBook
import uy.kohesive.injekt.api.FullTypeReference

class CallServiceAggregatedBookType : FullTypeReference<AggregatedBook>()
