/*
 * Subclassing FullTypeReference keeps the UserDeviceStorage type argument at runtime for Injekt
 * lookups.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.messenger.UserDeviceStorage
import uy.kohesive.injekt.api.FullTypeReference

class UserDeviceStorageTypeReference : FullTypeReference<UserDeviceStorage>()
