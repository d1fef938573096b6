/*
 * Subclassing FullTypeReference captures ConnectionQuality as a full Injekt type key.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.classes.ConnectionQuality
import uy.kohesive.injekt.api.FullTypeReference

class ConnectionQualityTypeRef : FullTypeReference<ConnectionQuality>()
