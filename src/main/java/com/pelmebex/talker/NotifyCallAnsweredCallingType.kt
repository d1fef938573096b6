/*
 * Injekt type reference for Calling, giving the full type that lookups use.
 */
package com.pelmebex.talker

import ellevio.messenger.Calling
import uy.kohesive.injekt.api.FullTypeReference

class NotifyCallAnsweredCallingType : FullTypeReference<Calling>()
