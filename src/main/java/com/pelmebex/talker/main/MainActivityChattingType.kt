/*
 * Injekt type reference that keeps the full Chatting type for registration and lookup.
 */
package com.pelmebex.talker.main

import ellevio.messenger.Chatting

import uy.kohesive.injekt.api.FullTypeReference

class MainActivityChattingType : FullTypeReference<Chatting>()
