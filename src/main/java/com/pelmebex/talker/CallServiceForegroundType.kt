/*
 * Injekt type reference for Foreground, giving the full type that lookups use.
 */
package com.pelmebex.talker

import ellevio.classes.Foreground
import uy.kohesive.injekt.api.FullTypeReference

class CallServiceForegroundType : FullTypeReference<Foreground>()
