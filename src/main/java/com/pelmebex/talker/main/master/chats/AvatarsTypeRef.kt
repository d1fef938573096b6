/*
 * Injekt type reference that carries the full generic type Avatars.
 */
package com.pelmebex.talker.main.master.chats

import ellevio.messenger.Avatars

import uy.kohesive.injekt.api.FullTypeReference

internal class AvatarsTypeRef : FullTypeReference<Avatars>()
