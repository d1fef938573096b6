package com.pelmebex.talker.main.details.call

import ellevio.messenger.Profile

import uy.kohesive.injekt.api.FullTypeReference

/** Резолв [Profile] через Injekt. */
class ProfileTypeReference : FullTypeReference<Profile>()
