/*
 * Injekt type reference for nullable CallsRepository.MediatorRepository, keeping the nested
 * generic type.
 */
package com.pelmebex.talker.main

import ellevio.messenger.CallsRepository

import uy.kohesive.injekt.api.FullTypeReference

class MainActivityMediatorRepositoryType :
    FullTypeReference<CallsRepository.MediatorRepository?>()
