/*
 * A library reference that exposes a version string and an ICore factory that may return null.
 */
package com.pelmebex.sip

interface ILibrary : IReference {
    val version: String
    fun createCore(): ICore?
}
