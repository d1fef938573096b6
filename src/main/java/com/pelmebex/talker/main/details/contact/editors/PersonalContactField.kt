/*
 * Holds one contact entry as an integer kind taken from the companion constants, a type string and
 * an optional value. The derived properties sort the kind into phone, SIP or email groups and give
 * a maximum array size of 10 for phone kinds, 5 for SIP and email kinds, and 1 for any other kind.
 */
package com.pelmebex.talker.main.details.contact.editors

class PersonalContactField(
	var itemKind: Int,
	var itemType: String,
	var itemValue: String?,
	) {
	val maxArraySize: Int
		get() {
			when (itemKind) {
				KIND_PHONE_PRIMARY -> return 10
				KIND_PHONE -> return 10
				KIND_SIP_PRIMARY, KIND_SIP, KIND_EMAIL_PRIMARY, KIND_EMAIL -> return 5
				else -> return 1
			}
		}

	/**
	 * Null and zero-length values both count as empty, but a value of only spaces does not.
	 */
	val isEmpty: Boolean
    get() = itemValue == null || itemValue!!.isEmpty()

	val isPhoneField: Boolean
    get() = itemKind == KIND_PHONE || itemKind == KIND_PHONE_PRIMARY

	val isSipField: Boolean
		get() = itemKind == KIND_SIP || itemKind == KIND_SIP_PRIMARY
	val isEmailField: Boolean
    get() = itemKind == KIND_EMAIL || itemKind == KIND_EMAIL_PRIMARY

	companion object {
		const val KIND_FIRSTNAME = 1
		const val KIND_LASTNAME = 2
		const val KIND_BIRTHDAY = 4
		const val KIND_COMPANY = 5
		const val KIND_POSITION = 6
		const val KIND_DEPARTMENT = 7

		/**
		 * Each primary and plain kind forms a pair, and the group properties above match either
		 * one.
		 */
		const val KIND_PHONE_PRIMARY = 8
		const val KIND_PHONE = 9

		const val KIND_SIP_PRIMARY = 10
		const val KIND_SIP = 11

		const val KIND_EMAIL_PRIMARY = 12
		const val KIND_EMAIL = 13
		const val KIND_URL = 14

		const val KIND_NOTE = 15

		const val KIND_TYPE = 16
	}
}
