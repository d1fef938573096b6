/*
 * Captures the full generic type of Statistics for Injekt registration and lookup.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.Statistics
import uy.kohesive.injekt.api.FullTypeReference

class MakeTrueconfCallStatisticsTypeRef2 : FullTypeReference<Statistics>()
