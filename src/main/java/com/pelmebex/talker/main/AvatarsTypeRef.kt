/*
 * Captures the Avatars type for Injekt through FullTypeReference's generic superclass.
 */
package com.pelmebex.talker.main

import ellevio.messenger.Avatars

import uy.kohesive.injekt.api.FullTypeReference

internal class AvatarsTypeRef : FullTypeReference<Avatars>()
