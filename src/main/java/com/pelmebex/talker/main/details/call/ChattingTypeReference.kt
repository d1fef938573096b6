package com.pelmebex.talker.main.details.call

import ellevio.messenger.Chatting

import uy.kohesive.injekt.api.FullTypeReference

// Резолв [Chatting] через Injekt.
class ChattingTypeReference : FullTypeReference<Chatting>()
