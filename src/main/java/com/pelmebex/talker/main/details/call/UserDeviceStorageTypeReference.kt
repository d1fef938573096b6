package com.pelmebex.talker.main.details.call

import ellevio.messenger.UserDeviceStorage

import uy.kohesive.injekt.api.FullTypeReference

/** Резолв [UserDeviceStorage] через Injekt. */
class UserDeviceStorageTypeReference : FullTypeReference<UserDeviceStorage>()
