package com.pelmebex.talker.main.details.call

import ellevio.messenger.ActiveCallStorage

import uy.kohesive.injekt.api.FullTypeReference

// Резолв [ActiveCallStorage] через Injekt при обновлении листа конференции.
class ConferenceSheetActiveCallStorageTypeReference : FullTypeReference<ActiveCallStorage>()
