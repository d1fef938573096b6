/*
 * Concrete FullTypeReference so Injekt can resolve the VcardStorage type.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.VcardStorage
import uy.kohesive.injekt.api.FullTypeReference

class ChatFragmentVcardStorageRef : FullTypeReference<VcardStorage>()
