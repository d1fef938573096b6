package com.pelmebex.talker.main.details.call

import ellevio.messenger.VcardStorage

import uy.kohesive.injekt.api.FullTypeReference

/** Резолв [VcardStorage] через Injekt. */
class VcardStorageTypeReference : FullTypeReference<VcardStorage>()
