/*
 * Subclasses Injekt's FullTypeReference to keep the full Profile type for injection.
 */
package com.pelmebex.talker.main.details.session

import ellevio.messenger.Profile

import uy.kohesive.injekt.api.FullTypeReference

class ProfileTypeReference : FullTypeReference<Profile>()
