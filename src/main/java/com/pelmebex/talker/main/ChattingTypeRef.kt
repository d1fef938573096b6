/*
 * Captures the Chatting type for Injekt using FullTypeReference's generic superclass.
 */
package com.pelmebex.talker.main

import ellevio.messenger.Chatting

import uy.kohesive.injekt.api.FullTypeReference

internal class ChattingTypeRef : FullTypeReference<Chatting>()
