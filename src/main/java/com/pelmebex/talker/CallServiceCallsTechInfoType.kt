/*
 * Type key for CallsTechInfo that Injekt can read its full generic type from.
 */
package com.pelmebex.talker

import ellevio.messenger.CallsTechInfo
import uy.kohesive.injekt.api.FullTypeReference

class CallServiceCallsTechInfoType : FullTypeReference<CallsTechInfo>()
