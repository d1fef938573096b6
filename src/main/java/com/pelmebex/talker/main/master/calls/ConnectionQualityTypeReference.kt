/*
 * Subclassing FullTypeReference keeps the ConnectionQuality type argument at runtime for Injekt
 * lookups.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.classes.ConnectionQuality
import uy.kohesive.injekt.api.FullTypeReference

class ConnectionQualityTypeReference : FullTypeReference<ConnectionQuality>()
