/*
 * Subclasses Injekt's FullTypeReference to keep the full UserDeviceStorage type for injection.
 */
package com.pelmebex.talker.main.details.session

import ellevio.messenger.UserDeviceStorage

import uy.kohesive.injekt.api.FullTypeReference

class UserDeviceStorageTypeReference : FullTypeReference<UserDeviceStorage>()
