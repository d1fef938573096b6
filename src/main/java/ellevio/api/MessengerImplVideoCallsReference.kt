/*
 * Captures the full VideoCalls type as an Injekt type reference key.
 */
package ellevio.api

import ellevio.mango.vkcalls.VideoCalls
import uy.kohesive.injekt.api.FullTypeReference

class MessengerImplVideoCallsReference : FullTypeReference<VideoCalls>()
