/*
 * Type token so Injekt can resolve the generic UserProfile type.
 */
package com.pelmebex.talker.settings.details.editors

import ellevio.messenger.UserProfile

import uy.kohesive.injekt.api.FullTypeReference

class UserProfileTypeReference : FullTypeReference<UserProfile>()
