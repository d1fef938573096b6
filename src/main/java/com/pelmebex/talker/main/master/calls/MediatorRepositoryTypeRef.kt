/*
 * Subclassing FullTypeReference captures the nested CallsRepository.MediatorRepository type for
 * Injekt.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.messenger.CallsRepository
import uy.kohesive.injekt.api.FullTypeReference

class MediatorRepositoryTypeRef :
    FullTypeReference<CallsRepository.MediatorRepository>()
