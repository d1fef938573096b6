/*
 * Injekt type token carrying the full generic type of FileTransferService for lookups.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.FileTransferService

import uy.kohesive.injekt.api.FullTypeReference

class FileTransferServiceReference : FullTypeReference<FileTransferService>()
