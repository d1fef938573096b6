/*
 * Captures the nested CallsRepository.MediatorRepository type for Injekt through
 * FullTypeReference.
 */
package com.pelmebex.talker.main

import ellevio.messenger.CallsRepository

import uy.kohesive.injekt.api.FullTypeReference

internal class MediatorRepositoryTypeRef :
        FullTypeReference<CallsRepository.MediatorRepository>()
