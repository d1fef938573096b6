/*
 * Injekt type reference that keeps the full VcardStorage type for registration and lookup.
 */
package com.pelmebex.talker.main

import ellevio.messenger.VcardStorage

import uy.kohesive.injekt.api.FullTypeReference

class MainActivityVcardStorageType : FullTypeReference<VcardStorage>()
