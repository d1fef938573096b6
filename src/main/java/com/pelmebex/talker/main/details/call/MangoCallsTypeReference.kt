package com.pelmebex.talker.main.details.call

import ellevio.mango.Calls.MangoCalls

import uy.kohesive.injekt.api.FullTypeReference

/** Резолв [MangoCalls] через Injekt. */
class MangoCallsTypeReference : FullTypeReference<MangoCalls>()
