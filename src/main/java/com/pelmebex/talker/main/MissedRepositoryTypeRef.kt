/*
 * Captures the nested CallsRepository.MissedRepository type for Injekt through FullTypeReference.
 */
package com.pelmebex.talker.main

import ellevio.messenger.CallsRepository

import uy.kohesive.injekt.api.FullTypeReference

internal class MissedRepositoryTypeRef :
        FullTypeReference<CallsRepository.MissedRepository>()
