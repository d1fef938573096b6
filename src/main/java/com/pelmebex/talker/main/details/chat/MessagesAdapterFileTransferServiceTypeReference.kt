/*
 * Captures the FileTransferService type as an Injekt FullTypeReference for typed lookups.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.FileTransferService

import uy.kohesive.injekt.api.FullTypeReference

class MessagesAdapterFileTransferServiceTypeReference :
    FullTypeReference<FileTransferService>()
