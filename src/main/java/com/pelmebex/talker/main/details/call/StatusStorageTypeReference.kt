package com.pelmebex.talker.main.details.call

import ellevio.messenger.StatusStorage

import uy.kohesive.injekt.api.FullTypeReference

/** Резолв [StatusStorage] через Injekt. */
class StatusStorageTypeReference : FullTypeReference<StatusStorage>()
