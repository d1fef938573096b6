/*
 * Injekt type reference that keeps the full Profile type for registration and lookup.
 */
package com.pelmebex.talker.main

import ellevio.messenger.Profile

import uy.kohesive.injekt.api.FullTypeReference

class MainActivityProfileType : FullTypeReference<Profile>()
