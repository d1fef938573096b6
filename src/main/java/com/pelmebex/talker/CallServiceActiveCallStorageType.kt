/*
 * Type key for ActiveCallStorage that Injekt can read its full generic type from.
 */
package com.pelmebex.talker

import ellevio.messenger.ActiveCallStorage
import uy.kohesive.injekt.api.FullTypeReference

class CallServiceActiveCallStorageType : FullTypeReference<ActiveCallStorage>()
