/*
 * Captures the full generic type of FileTransferService for Injekt registration and lookup.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.FileTransferService
import uy.kohesive.injekt.api.FullTypeReference

class FileTransferServiceTypeRef : FullTypeReference<FileTransferService>()
