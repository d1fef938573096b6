/*
 * Concrete FullTypeReference so Injekt can resolve the EndpointCallbacks type.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.EndpointCallbacks
import uy.kohesive.injekt.api.FullTypeReference

class ChatFragmentEndpointCallbacksRef : FullTypeReference<EndpointCallbacks>()
