/*
 * Full type reference that lets Injekt resolve the UserProfile instance.
 */
package com.pelmebex.talker

import ellevio.messenger.UserProfile

import uy.kohesive.injekt.api.FullTypeReference

internal class CallServiceUserProfileRef : FullTypeReference<UserProfile>()
