/*
 * Captures the PersonalContactsStorage type for Injekt through FullTypeReference's generic
 * superclass type.
 */
package com.pelmebex.talker.main

import ellevio.messenger.PersonalContactsStorage

import uy.kohesive.injekt.api.FullTypeReference

internal class PersonalContactsStorageTypeRef :
        FullTypeReference<PersonalContactsStorage>()
