/*
 * Injekt type reference that keeps the full StatusStorage type for registration and lookup.
 */
package com.pelmebex.talker.main

import ellevio.messenger.StatusStorage

import uy.kohesive.injekt.api.FullTypeReference

class MainActivityStatusStorageType : FullTypeReference<StatusStorage>()
