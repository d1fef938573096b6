/*
 * Injekt type reference that keeps the full Session type for registration and lookup.
 */
package com.pelmebex.talker.main

import ellevio.messenger.Session

import uy.kohesive.injekt.api.FullTypeReference

class MainActivitySessionType : FullTypeReference<Session>()
