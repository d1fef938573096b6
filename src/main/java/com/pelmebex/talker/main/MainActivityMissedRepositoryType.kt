/*
 * Injekt type reference for nullable CallsRepository.MissedRepository, keeping the nested generic
 * type.
 */
package com.pelmebex.talker.main

import ellevio.messenger.CallsRepository

import uy.kohesive.injekt.api.FullTypeReference

class MainActivityMissedRepositoryType : FullTypeReference<CallsRepository.MissedRepository?>()
