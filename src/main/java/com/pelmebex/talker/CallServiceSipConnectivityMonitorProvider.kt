/*
 * Function that returns the SipConnectivityMonitor the global injekt factory resolves by its full
 * type reference, looked up on every invocation.
 */
package com.pelmebex.talker

import kotlin.jvm.functions.Function0

import uy.kohesive.injekt.api.InjektFactory
import uy.kohesive.injekt.injekt

internal object CallServiceSipConnectivityMonitorProvider : Function0<Any?> {
  override fun invoke(): Any? =
      (injekt as InjektFactory).getInstance((CallServiceSipConnectivityMonitorRef()).type)
}
