/*
 * Captures the full generic type of LinkInfo for Injekt registration and lookup.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.LinkInfo
import uy.kohesive.injekt.api.FullTypeReference

class LinkInfoTypeRef : FullTypeReference<LinkInfo>()
