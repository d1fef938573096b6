/*
 * Injekt type reference that keeps the full PersonalContactsStorage type for registration and
 * lookup.
 */
package com.pelmebex.talker.main

import ellevio.messenger.PersonalContactsStorage

import uy.kohesive.injekt.api.FullTypeReference

class MainActivityPersonalContactsStorageType :
    FullTypeReference<PersonalContactsStorage>()
