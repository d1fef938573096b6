/*
 * Injekt type reference that keeps the full RosterStorage type for registration and lookup.
 */
package com.pelmebex.talker.main

import ellevio.messenger.RosterStorage

import uy.kohesive.injekt.api.FullTypeReference

class MainActivityRosterStorageType : FullTypeReference<RosterStorage>()
