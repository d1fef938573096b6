package com.pelmebex.talker.main.details.call

import ellevio.messenger.CallsRepository

import uy.kohesive.injekt.api.FullTypeReference

/** Резолв [CallsRepository.MediatorRepository] через Injekt. */
class MediatorRepositoryTypeReference : FullTypeReference<CallsRepository.MediatorRepository>()
