/*
 * Describes a SIP core that is built from a mutable Settings and can be started and shut down.
 * Both of these calls, createAccount and the mediaLayer getter are declared to throw
 * OperationError. Telephone events can be toggled, and the name server, which is nullable here and
 * in Settings, can be replaced.
 */
package com.pelmebex.sip

interface ICore : IReference {
    val settings: Settings

    @Throws(OperationError::class)
    fun start()

    @Throws(OperationError::class)
    fun shutdown()

    @Throws(OperationError::class)
    fun createAccount(): IAccount

    @get:Throws(OperationError::class)
    val mediaLayer: IMediaLayer?

    fun enableTelephoneEvents(enabled: Boolean)

    fun updateNameServer(nameServer: String?)

    class Settings(
        var logger: ILogger?,
        var logLevel: Int,
        var userAgent: String,
        var maxCalls: Int,
        var nameServer: String?,
        var isAecEnabled: Boolean,
        var isVadEnabled: Boolean,
        var isUseTCP: Boolean,
        var isUseICE: Boolean,
        var dtmfPayload: Int,
        var port: Int,
        var portRange: Int,
        var rtpPort: Int,
        var rtpPortRange: Int,
        var jitterBuffer: Int
    )
}
