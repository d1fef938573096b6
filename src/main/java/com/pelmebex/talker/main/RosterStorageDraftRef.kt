/*
 * Captures the RosterStorage type for Injekt through FullTypeReference's generic superclass.
 */
package com.pelmebex.talker.main

import ellevio.messenger.RosterStorage

import uy.kohesive.injekt.api.FullTypeReference

internal class RosterStorageDraftRef : FullTypeReference<RosterStorage>()
