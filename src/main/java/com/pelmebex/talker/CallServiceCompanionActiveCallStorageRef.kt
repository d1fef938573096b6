/*
 * Full type reference for looking up ActiveCallStorage through Injekt.
 */
package com.pelmebex.talker

import ellevio.messenger.ActiveCallStorage

import uy.kohesive.injekt.api.FullTypeReference

internal class CallServiceCompanionActiveCallStorageRef : FullTypeReference<ActiveCallStorage>()
