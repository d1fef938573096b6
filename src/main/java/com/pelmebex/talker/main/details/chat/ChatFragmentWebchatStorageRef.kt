/*
 * Concrete FullTypeReference so Injekt can resolve the WebchatStorage type.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.WebchatStorage
import uy.kohesive.injekt.api.FullTypeReference

class ChatFragmentWebchatStorageRef : FullTypeReference<WebchatStorage>()
