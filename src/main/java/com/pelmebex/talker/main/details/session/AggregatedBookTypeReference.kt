/*
 * Subclasses Injekt's FullTypeReference to keep the full AggregatedBook type for injection.
 */
package com.pelmebex.talker.main.details.session

import ellevio.messenger.AggregatedBook

import uy.kohesive.injekt.api.FullTypeReference

class AggregatedBookTypeReference : FullTypeReference<AggregatedBook>()
