/*
 * Injekt type reference that keeps the VideoCalls type for typed instance lookups.
 */
package ellevio.api

import ellevio.mango.vkcalls.VideoCalls

import uy.kohesive.injekt.api.FullTypeReference

internal class VideoCallsTypeRef : FullTypeReference<VideoCalls>()
