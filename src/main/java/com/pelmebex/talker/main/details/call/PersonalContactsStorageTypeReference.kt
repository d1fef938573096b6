package com.pelmebex.talker.main.details.call

import ellevio.messenger.PersonalContactsStorage

import uy.kohesive.injekt.api.FullTypeReference

/** Резолв [PersonalContactsStorage] через Injekt. */
class PersonalContactsStorageTypeReference : FullTypeReference<PersonalContactsStorage>()
