/*
 * Injekt type reference for nullable Avatars; the nullable type is part of the captured type.
 */
package com.pelmebex.talker.main

import ellevio.messenger.Avatars

import uy.kohesive.injekt.api.FullTypeReference

class MainActivityAvatarsType : FullTypeReference<Avatars?>()
