/*
 * Full type reference that lets Injekt resolve the CallsTechInfo instance.
 */
package com.pelmebex.talker

import ellevio.messenger.CallsTechInfo

import uy.kohesive.injekt.api.FullTypeReference

internal class CallServiceCallsTechInfoRef : FullTypeReference<CallsTechInfo>()
