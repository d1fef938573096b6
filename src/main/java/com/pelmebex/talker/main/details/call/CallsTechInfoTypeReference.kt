package com.pelmebex.talker.main.details.call

import ellevio.messenger.CallsTechInfo

import uy.kohesive.injekt.api.FullTypeReference

/** Резолв [CallsTechInfo] через Injekt. */
class CallsTechInfoTypeReference : FullTypeReference<CallsTechInfo>()
