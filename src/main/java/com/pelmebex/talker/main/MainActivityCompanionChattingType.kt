/*
 * Injekt type reference for Chatting, the same type that MainActivityChattingType captures.
 */
package com.pelmebex.talker.main

import ellevio.messenger.Chatting

import uy.kohesive.injekt.api.FullTypeReference

class MainActivityCompanionChattingType : FullTypeReference<Chatting>()
