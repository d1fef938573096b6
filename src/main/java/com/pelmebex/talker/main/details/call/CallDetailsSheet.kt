/*
 * Groups five distinct integer sheet ids, numbered one through five, in one object.
 */
package com.pelmebex.talker.main.details.call

object CallDetailsSheet
{
	const val HEADER_SHEET = 1
	const val ACTIONS_SHEET = 2
	const val CONTACT_SHEET = 3
	const val ISSUES_SHEET = 4
	const val MEMBERS_SHEET = 5
}
