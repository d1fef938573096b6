/*
 * Injekt type reference that keeps the full AuthStorage type for registration and lookup.
 */
package com.pelmebex.talker.main

import ellevio.messenger.AuthStorage

import uy.kohesive.injekt.api.FullTypeReference

class MainActivityAuthStorageType : FullTypeReference<AuthStorage>()
