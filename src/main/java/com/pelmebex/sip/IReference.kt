/*
 * The base of the reference types; queryInterface takes a nullable GUID string and may throw or
 * return null.
 */
package com.pelmebex.sip

interface IReference {
    @Throws(OperationError::class)
    fun queryInterface(guid: String?): IReference?

    fun delete()
}
