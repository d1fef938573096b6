/*
 * Captures the Profile type for Injekt through FullTypeReference's generic superclass.
 */
package com.pelmebex.talker.main

import ellevio.messenger.Profile

import uy.kohesive.injekt.api.FullTypeReference

internal class ProfileTypeRef : FullTypeReference<Profile>()
