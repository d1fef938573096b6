/*
 * Captures the full generic type of AggregatedBook for Injekt registration and lookup.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.AggregatedBook
import uy.kohesive.injekt.api.FullTypeReference

class AggregatedBookTypeRef : FullTypeReference<AggregatedBook>()
