package com.pelmebex.sip

import android.content.Context
import com.pelmebex.sip.impl.CallManager
import com.pelmebex.sip.impl.MangoSIPLibrary

/**
 * Stateless factory; each createInstance call builds a separate CallManager, so nothing is shared
 * between returned instances.
 */
object CallManagerFactory {

    /**
     * Creates a new instance of the call manager.
     *
     * @param deviceId the UUID of the device.
     * @param context the android application context.
     * @param logger the application logger.
     * @param codecs the list of codecs accepted by the application.
     * @param supportsVideo whether video is supported.
     */
    fun createInstance(
        deviceId: String,
        context: Context,
        logger: ILogger,
        codecs: List<ICallManager.SipCodec>?,
        supportsVideo: Boolean
    ): ICallManager {
        // codecs may be null and is passed through unchanged, as are the other arguments.
        return CallManager(
            deviceId, context, logger, codecs, supportsVideo
        )
    }

    /**
     * Returns the accumulated stack traces of the SIP library.
     */
    fun printStackTraces(): String = MangoSIPLibrary.printStackTraces()
}
