/*
 * Injekt type token carrying the full generic type of VideoCalls for lookups.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.mango.vkcalls.VideoCalls

import uy.kohesive.injekt.api.FullTypeReference

class VideoCallsReference : FullTypeReference<VideoCalls>()
