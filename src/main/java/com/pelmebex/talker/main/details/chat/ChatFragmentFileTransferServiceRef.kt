/*
 * Concrete FullTypeReference so Injekt can resolve the FileTransferService type.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.FileTransferService
import uy.kohesive.injekt.api.FullTypeReference

class ChatFragmentFileTransferServiceRef : FullTypeReference<FileTransferService>()
