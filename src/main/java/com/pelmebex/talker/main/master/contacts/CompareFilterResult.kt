/*
 * Three-valued match result: STARTS, CONTAINS or NOT_FOUND, with no behaviour.
 */
package com.pelmebex.talker.main.master.contacts

enum class CompareFilterResult { STARTS, CONTAINS, NOT_FOUND }
