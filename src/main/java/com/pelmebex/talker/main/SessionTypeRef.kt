/*
 * Captures the Session type for Injekt through FullTypeReference's generic superclass.
 */
package com.pelmebex.talker.main

import ellevio.messenger.Session

import uy.kohesive.injekt.api.FullTypeReference

internal class SessionTypeRef : FullTypeReference<Session>()
