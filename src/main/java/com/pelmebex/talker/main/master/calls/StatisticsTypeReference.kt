/*
 * Subclassing FullTypeReference keeps the Statistics type argument at runtime for Injekt lookups.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.messenger.Statistics
import uy.kohesive.injekt.api.FullTypeReference

class StatisticsTypeReference : FullTypeReference<Statistics>()
