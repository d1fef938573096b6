/*
 * Subclasses Injekt's FullTypeReference to keep the nested MediatorRepository type for injection.
 */
package com.pelmebex.talker.main.details.session

import ellevio.messenger.CallsRepository

import uy.kohesive.injekt.api.FullTypeReference

class MediatorRepositoryTypeReference :
	FullTypeReference<CallsRepository.MediatorRepository>()
