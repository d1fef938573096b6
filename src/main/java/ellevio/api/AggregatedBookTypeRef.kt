/*
 * Injekt type reference that keeps the AggregatedBook type for typed instance lookups.
 */
package ellevio.api

import ellevio.messenger.AggregatedBook

import uy.kohesive.injekt.api.FullTypeReference

internal class AggregatedBookTypeRef : FullTypeReference<AggregatedBook>()
