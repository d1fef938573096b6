/*
 * Subclassing FullTypeReference captures UserDeviceStorage as a full Injekt type key.
 */
package com.pelmebex.talker.main.master.calls

import ellevio.messenger.UserDeviceStorage
import uy.kohesive.injekt.api.FullTypeReference

class UserDeviceStorageTypeRef : FullTypeReference<UserDeviceStorage>()
