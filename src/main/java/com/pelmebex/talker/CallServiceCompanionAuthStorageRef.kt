/*
 * Full type reference for looking up AuthStorage through Injekt.
 */
package com.pelmebex.talker

import ellevio.messenger.AuthStorage

import uy.kohesive.injekt.api.FullTypeReference

internal class CallServiceCompanionAuthStorageRef : FullTypeReference<AuthStorage>()
