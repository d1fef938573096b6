/*
 * Subclassing FullTypeReference keeps the nested CallsRepository.MediatorRepository type argument
 * at runtime for Injekt lookups.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.messenger.CallsRepository
import uy.kohesive.injekt.api.FullTypeReference

class MediatorRepositoryTypeReference : FullTypeReference<CallsRepository.MediatorRepository>()
