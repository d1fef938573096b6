/*
 * Captures the VcardStorage type for Injekt through FullTypeReference's generic superclass.
 */
package com.pelmebex.talker.main

import ellevio.messenger.VcardStorage

import uy.kohesive.injekt.api.FullTypeReference

internal class VcardStorageTypeRef : FullTypeReference<VcardStorage>()
