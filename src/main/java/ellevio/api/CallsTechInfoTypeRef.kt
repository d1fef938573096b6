/*
 * Injekt type reference that keeps the CallsTechInfo type for typed instance lookups.
 */
package ellevio.api

import ellevio.messenger.CallsTechInfo

import uy.kohesive.injekt.api.FullTypeReference

internal class CallsTechInfoTypeRef : FullTypeReference<CallsTechInfo>()
