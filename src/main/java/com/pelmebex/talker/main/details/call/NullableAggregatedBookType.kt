/*
 * Injekt type reference for AggregatedBook, declared with a nullable type argument.
 */
package com.pelmebex.talker.main.details.call

import ellevio.messenger.AggregatedBook
import uy.kohesive.injekt.api.FullTypeReference

object NullableAggregatedBookType : FullTypeReference<AggregatedBook?>()
