package com.pelmebex.talker.main.details.call

import ellevio.messenger.AggregatedBook

import uy.kohesive.injekt.api.FullTypeReference

/** Резолв [AggregatedBook] через Injekt. */
class AggregatedBookTypeReference : FullTypeReference<AggregatedBook>()
