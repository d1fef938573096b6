/*
 * Subclassing FullTypeReference captures the nested CallsRepository.MissedRepository type for
 * Injekt.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.messenger.CallsRepository
import uy.kohesive.injekt.api.FullTypeReference

class MissedRepositoryTypeRef :
    FullTypeReference<CallsRepository.MissedRepository>()
