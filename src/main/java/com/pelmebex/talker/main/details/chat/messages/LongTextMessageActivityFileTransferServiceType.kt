/*
 * Captures the generic FileTransferService type as a full type reference for Injekt lookups.
 */
package com.pelmebex.talker.main.details.chat.messages

import ellevio.messenger.FileTransferService
import uy.kohesive.injekt.api.FullTypeReference

class LongTextMessageActivityFileTransferServiceType : FullTypeReference<FileTransferService>()
