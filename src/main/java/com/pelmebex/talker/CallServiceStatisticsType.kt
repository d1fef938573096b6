/*
 * Injekt type reference for Statistics, giving the full type that lookups use.
 */
package com.pelmebex.talker

import ellevio.messenger.Statistics
import uy.kohesive.injekt.api.FullTypeReference

class CallServiceStatisticsType : FullTypeReference<Statistics>()
