/*
 * Injekt type reference that captures VideoCallManager as a full generic type.
 */
package com.pelmebex.talker.main.details.call

import uy.kohesive.injekt.api.FullTypeReference

object BindSingleModeAvatarVideoCallManagerType : FullTypeReference<VideoCallManager>()
