/*
 * Subclasses Injekt's FullTypeReference to keep the full Avatars type for injection.
 */
package com.pelmebex.talker.main.details.session

import ellevio.messenger.Avatars

import uy.kohesive.injekt.api.FullTypeReference

class AvatarsTypeReference : FullTypeReference<Avatars>()
