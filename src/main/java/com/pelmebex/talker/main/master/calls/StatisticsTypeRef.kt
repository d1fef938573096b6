/*
 * Subclassing FullTypeReference captures Statistics as a full Injekt type key.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.messenger.Statistics
import uy.kohesive.injekt.api.FullTypeReference

class StatisticsTypeRef :
    FullTypeReference<Statistics>()
