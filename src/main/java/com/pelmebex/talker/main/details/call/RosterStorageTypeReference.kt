package com.pelmebex.talker.main.details.call

import ellevio.messenger.RosterStorage

import uy.kohesive.injekt.api.FullTypeReference

/** Резолв [RosterStorage] через Injekt. */
class RosterStorageTypeReference : FullTypeReference<RosterStorage>()
