package com.pelmebex.talker.main.details.call

import ellevio.messenger.ConferenceRoomStorage

import uy.kohesive.injekt.api.FullTypeReference

/** Резолв [ConferenceRoomStorage] через Injekt. */
class ConferenceRoomStorageTypeReference : FullTypeReference<ConferenceRoomStorage>()
