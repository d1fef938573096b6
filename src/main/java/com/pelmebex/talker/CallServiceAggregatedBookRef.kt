/*
 * Full type reference that lets Injekt resolve the AggregatedBook instance.
 */
package com.pelmebex.talker

import ellevio.messenger.AggregatedBook

import uy.kohesive.injekt.api.FullTypeReference

internal class CallServiceAggregatedBookRef : FullTypeReference<AggregatedBook>()
