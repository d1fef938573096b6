/*
 * Captures the VideoCalls type for Injekt through FullTypeReference's generic superclass.
 */
package com.pelmebex.talker.main

import ellevio.mango.vkcalls.VideoCalls

import uy.kohesive.injekt.api.FullTypeReference

internal class VideoCallsTypeRef : FullTypeReference<VideoCalls>()
