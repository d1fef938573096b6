/*
 * Captures the StatusStorage type for Injekt through FullTypeReference's generic superclass.
 */
package com.pelmebex.talker.main

import ellevio.messenger.StatusStorage

import uy.kohesive.injekt.api.FullTypeReference

internal class StatusStorageTypeRef : FullTypeReference<StatusStorage>()
