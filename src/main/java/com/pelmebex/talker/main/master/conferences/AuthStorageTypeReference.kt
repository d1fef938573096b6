package com.pelmebex.talker.main.master.conferences

import ellevio.messenger.AuthStorage

import uy.kohesive.injekt.api.FullTypeReference

// Type token used to resolve AuthStorage from Injekt
internal class AuthStorageTypeReference : FullTypeReference<AuthStorage>()
