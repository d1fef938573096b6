/*
 * Injekt type reference that carries the full type of Session for lookups.
 */
package com.pelmebex.talker

import ellevio.messenger.Session
import uy.kohesive.injekt.api.FullTypeReference

class CallServiceSessionType : FullTypeReference<Session>()
