/*
 * Captures the AuthStorage type for Injekt through FullTypeReference's generic superclass.
 */
package com.pelmebex.talker.main

import ellevio.messenger.AuthStorage

import uy.kohesive.injekt.api.FullTypeReference

internal class AuthStorageTypeRef : FullTypeReference<AuthStorage>()
