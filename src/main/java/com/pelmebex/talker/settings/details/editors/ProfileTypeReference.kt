/*
 * Type token so Injekt can resolve the generic Profile type.
 */
package com.pelmebex.talker.settings.details.editors

import ellevio.messenger.Profile

import uy.kohesive.injekt.api.FullTypeReference

class ProfileTypeReference : FullTypeReference<Profile>()
