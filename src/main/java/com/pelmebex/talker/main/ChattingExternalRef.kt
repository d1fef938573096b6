/*
 * Captures the Chatting type for Injekt through FullTypeReference's generic superclass.
 */
package com.pelmebex.talker.main

import ellevio.messenger.Chatting

import uy.kohesive.injekt.api.FullTypeReference

internal class ChattingExternalRef : FullTypeReference<Chatting>()
