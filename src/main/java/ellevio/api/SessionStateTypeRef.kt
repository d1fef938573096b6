/*
 * Injekt type reference that keeps the SessionState type for typed instance lookups.
 */
package ellevio.api

import ellevio.messenger.SessionState

import uy.kohesive.injekt.api.FullTypeReference

internal class SessionStateTypeRef : FullTypeReference<SessionState>()
