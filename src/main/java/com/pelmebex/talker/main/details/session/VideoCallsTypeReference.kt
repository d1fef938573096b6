/*
 * Subclasses Injekt's FullTypeReference to keep the full VideoCalls type for injection.
 */
package com.pelmebex.talker.main.details.session

import ellevio.mango.vkcalls.VideoCalls

import uy.kohesive.injekt.api.FullTypeReference

class VideoCallsTypeReference : FullTypeReference<VideoCalls>()
