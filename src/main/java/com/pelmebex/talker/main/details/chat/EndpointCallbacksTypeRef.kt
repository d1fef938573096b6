/*
 * Captures the full generic type of EndpointCallbacks for Injekt registration and lookup.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.EndpointCallbacks
import uy.kohesive.injekt.api.FullTypeReference

class EndpointCallbacksTypeRef : FullTypeReference<EndpointCallbacks>()
