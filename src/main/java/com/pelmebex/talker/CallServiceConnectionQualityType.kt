/*
 * Injekt type reference that carries the full type of ConnectionQuality for lookups.
 */
package com.pelmebex.talker

import ellevio.classes.ConnectionQuality
import uy.kohesive.injekt.api.FullTypeReference

class CallServiceConnectionQualityType : FullTypeReference<ConnectionQuality>()
