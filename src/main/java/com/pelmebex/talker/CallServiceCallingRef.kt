/*
 * Full type reference that lets Injekt resolve the Calling instance.
 */
package com.pelmebex.talker

import ellevio.messenger.Calling

import uy.kohesive.injekt.api.FullTypeReference

internal class CallServiceCallingRef : FullTypeReference<Calling>()
