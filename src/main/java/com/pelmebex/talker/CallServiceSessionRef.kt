/*
 * Full type reference that lets Injekt resolve the Session instance.
 */
package com.pelmebex.talker

import ellevio.messenger.Session

import uy.kohesive.injekt.api.FullTypeReference

internal class CallServiceSessionRef : FullTypeReference<Session>()
