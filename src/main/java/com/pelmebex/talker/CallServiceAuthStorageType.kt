/*
 * Injekt type reference for AuthStorage, giving the full type that lookups use.
 */
package com.pelmebex.talker

import ellevio.messenger.AuthStorage
import uy.kohesive.injekt.api.FullTypeReference

class CallServiceAuthStorageType : FullTypeReference<AuthStorage>()
