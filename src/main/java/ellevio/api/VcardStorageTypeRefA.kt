/*
 * Injekt type reference that keeps the VcardStorage type for typed instance lookups.
 */
package ellevio.api

import ellevio.messenger.VcardStorage

import uy.kohesive.injekt.api.FullTypeReference

internal class VcardStorageTypeRefA : FullTypeReference<VcardStorage>()
