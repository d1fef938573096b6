/*
 * Injekt type reference that captures the full generic type AggregatedBook.
 */
package com.pelmebex.talker.main.master.chats

import ellevio.messenger.AggregatedBook

import uy.kohesive.injekt.api.FullTypeReference

internal class AggregatedBookTypeRef : FullTypeReference<AggregatedBook>()
