/*
 * Full type reference that lets Injekt resolve the Profile instance.
 */
package com.pelmebex.talker

import ellevio.messenger.Profile

import uy.kohesive.injekt.api.FullTypeReference

internal class CallServiceProfileRef : FullTypeReference<Profile>()
