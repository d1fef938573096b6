/*
 * Subclasses Injekt's FullTypeReference to keep the full VcardStorage type for injection.
 */
package com.pelmebex.talker.main.details.session

import ellevio.messenger.VcardStorage

import uy.kohesive.injekt.api.FullTypeReference

class VcardStorageTypeReference : FullTypeReference<VcardStorage>()
